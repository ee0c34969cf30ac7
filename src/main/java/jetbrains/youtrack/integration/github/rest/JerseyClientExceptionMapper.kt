/*
 * JAX-RS provider and Spring service that turns a `JerseyClientExceptionWrapper` into a JSON error
 * response, with the status taken from the wrapper's `code`.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.integration.vcs.rest.JerseyClientExceptionWrapper
import org.springframework.stereotype.Service
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

@Service
@Provider
public class JerseyClientExceptionMapper : ExceptionMapper<JerseyClientExceptionWrapper>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: JerseyClientExceptionWrapper): Response? {
        // The text comes from the wrapped cause, not the wrapper. "Remote api error" is used when
        // there is no cause or the cause has no message.
        val errorMessage = exception.cause?.message ?: "Remote api error"
        return jsonResponse(exception.code).entity(
                ApiError(errorMessage)).build()
    }
}
