/*
 * GogsCommitResponse bound to GiteaCommit, which GiteaRest supplies as its commitClass.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsCommitResponse

open class GiteaCommitResponse(): GogsCommitResponse<GiteaCommit>()
