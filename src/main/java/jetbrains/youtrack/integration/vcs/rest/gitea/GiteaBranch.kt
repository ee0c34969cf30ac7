/*
 * Gitea branch type that inherits all of GogsBranch unchanged.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsBranch

open class GiteaBranch: GogsBranch()
