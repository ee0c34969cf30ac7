/*
 * Gitea repository type that inherits all of GogsRepository unchanged.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsRepository

open class GiteaRepository: GogsRepository()
