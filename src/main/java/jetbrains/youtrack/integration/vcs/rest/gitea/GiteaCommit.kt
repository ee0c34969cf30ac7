/*
 * Gitea commit type that adds nothing to GogsCommit and is used by the Gitea response and push
 * payload types.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsCommit

open class GiteaCommit: GogsCommit()
