/*
 * Builds a change record from a GitLabCommit, using the commit id as both id and version and the
 * commit's author name as the user name.
 */
package jetbrains.youtrack.integration.vcs.dtos

import java.text.SimpleDateFormat
import java.util.Locale

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.toDatetime
import jetbrains.youtrack.integration.vcs.rest.gitlab.GitLabCommit
import jetbrains.youtrack.persistent.XdIssue

class GitLabChangeDTO : CommonChangeDTO {
    constructor() : super()

    constructor(issue: XdIssue?,
                user: XdUser?,
                noUserFoundReason: XdNoUserReason?,
                glCommit: GitLabCommit,
                processor: XdVcsChangeProcessor) : super(issue, processor, user, noUserFoundReason, glCommit.authorName) {
        this.id = glCommit.id
        this.version = glCommit.id
        // toDatetime receives two US-locale patterns, one with milliseconds and one without, named
        // for hook payloads; a null date leaves date null.
        this.date =  glCommit.date?.toDatetime(SimpleDateFormat(DATE_FORMAT, Locale.US),  SimpleDateFormat(DATE_FROM_HOOK_FORMAT, Locale.US))
        this.files = -1
        // A null or empty message yields an empty comment; otherwise "${revision}" is replaced by
        // the commit id.
        this.comment = glCommit.message?.takeIf { it.isNotEmpty() }?.replace("\${revision}", glCommit.id) ?: ""
    }

    companion object {
        /**
         * Millisecond precision with an ISO zone; the hook pattern below drops the fraction.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX"
        private const val DATE_FROM_HOOK_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
    }
}
