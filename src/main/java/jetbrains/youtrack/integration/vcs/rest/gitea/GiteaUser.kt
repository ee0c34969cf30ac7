/*
 * Gitea user type that inherits all of GogsUser unchanged.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsUser

open class GiteaUser: GogsUser()
