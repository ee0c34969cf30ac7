/*
 * Builds a change record from a GitHub API Commit, which may be the GitHubCommit subclass that
 * carries its own timestamp text.
 */
package jetbrains.youtrack.integration.vcs.dtos

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.toDatetime
import jetbrains.youtrack.integration.vcs.rest.github.GitHubCommit
import jetbrains.youtrack.persistent.XdIssue

import org.eclipse.egit.github.core.Commit
import org.eclipse.egit.github.core.User

class GitHubChangeDTO : CommonChangeDTO {
    constructor() : super()

    /**
     * The user name is the GitHub login, else the committer's name, else an empty string.
     */
    constructor(issue: XdIssue?,
                user: XdUser?,
                noUserFoundReason: XdNoUserReason?,
                gitHubUser: User?,
                c: Commit,
                processor: XdVcsChangeProcessor) : super(issue, processor, user, noUserFoundReason, gitHubUser?.login ?: c.committer?.name ?: "") {
        this.id = c.sha
        this.version = c.sha
        // A GitHubCommit parses its timestamp with DATE_FORMAT, giving null when there is none;
        // other commits use the author date in milliseconds, or the current time when that date is
        // missing.
        this.date = if (c is GitHubCommit) c.timestamp?.toDatetime(DATE_FORMAT) else (c.author?.date?.time ?: System.currentTimeMillis())
        this.files = -1
        // An empty message stays empty; otherwise "${revision}" is replaced by the sha.
        this.comment = c.message.takeIf { it.isNotEmpty() }?.replace("\${revision}", c.sha) ?: ""
    }

    companion object {
        /**
         * Pattern with whole seconds and an ISO zone designator such as Z or +02.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
    }
}
