/*
 * Converts a GogsCommit into the common change record. The secondary constructor fills id,
 * version, date, file count and comment from the commit. The superclass receives the issue, the
 * processor, the matched user and an author label taken from the hosting user's login, or from the
 * committer name when there is no login.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.toDatetime
import jetbrains.youtrack.persistent.XdIssue

import org.eclipse.egit.github.core.User

open class GogsChangeDTO: CommonChangeDTO {

    constructor(issue: XdIssue?, user: XdUser?,
                noUserFoundReason: XdNoUserReason?,
                gogsUser: User?,
                commit: GogsCommit,
                processor: XdVcsChangeProcessor) :
           super(issue, processor, user,
                noUserFoundReason, gogsUser?.login ?: commit.committer?.name) {
        this.id = commit.sha
        this.version = commit.sha
        this.date = toDatetime(commit.timestamp,
            DATE_FORMAT)
        this.files = -1 // number of changed files is unknown
        // An empty message becomes an empty comment. Otherwise each literal ${revision} in the
        // message is replaced with the commit sha.
        this.comment = (if (commit.message.isNotEmpty()) commit.message else null)?.replace("\${revision}", commit.sha) ?: ""
    }

    constructor(): super()

    companion object {

        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
    }

}
