/*
 * Builds a change record from one GiteaCommit for an issue and processor, filling id, version,
 * date and comment from the commit. The author name handed to the base class is the hosting
 * account login when one is given, else the commit committer's name.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.toDatetime
import jetbrains.youtrack.persistent.XdIssue

import org.eclipse.egit.github.core.User

open class GiteaChangeDTO: CommonChangeDTO {
    companion object {
        /**
         * Pattern used with toDatetime to read commit timestamps; the trailing X accepts a zone
         * offset such as Z or +03.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
    }

    constructor() : super()

    constructor(
        issue: XdIssue?,
        user: XdUser?,
        noUserFoundReason: XdNoUserReason?,
        gogsUser: User?,
        commit: GiteaCommit,
        processor: XdVcsChangeProcessor
    ) : super(issue, processor, user, noUserFoundReason, gogsUser?.login ?: commit.committer?.name) {
        id = commit.sha
        version = commit.sha
        date = commit.timestamp.toDatetime(DATE_FORMAT)
        // Set to -1 because this constructor takes no file count from the commit.
        files = -1
        // An empty message gives an empty comment; otherwise each literal ${revision} becomes the
        // sha, e.g. "fix ${revision}" with sha abc1 gives "fix abc1".
        comment = commit.message.takeIf { it.isNotEmpty() }?.replace("\${revision}", commit.sha) ?: ""
    }
}
