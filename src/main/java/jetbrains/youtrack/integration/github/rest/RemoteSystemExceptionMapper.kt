/*
 * Maps RemoteSystemException for JAX-RS, with its behavior inherited from its supertypes since the
 * class has no body.
 */
package jetbrains.youtrack.integration.github.rest

import javax.ws.rs.ext.Provider

import jetbrains.youtrack.gaprest.mappers.WarnExceptionMapper
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.integration.vcs.rest.RemoteSystemException

@Provider
class RemoteSystemExceptionMapper : WarnExceptionMapper<RemoteSystemException>(), YouTrackGapExceptionMapper
