package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.XdIssue

/**
 * A change, either read from a hosting server or from a stored change.
 */
open class CommonChangeDTO {
    var id: String? = null
    var version: String? = null
    var branch: String? = null

    /**
     * Milliseconds since the epoch.
     */
    var date: Long? = null

    /**
     * The number of changed files, -1 when unknown.
     */
    var files: Int = -1
    var comment: String? = null
    var issue: XdIssue? = null
    var processor: XdVcsChangeProcessor? = null
    var user: XdUser? = null
    var vcsUserName: String? = null
    var noUserReason: XdNoUserReason? = null

    constructor()

    constructor(issue: XdIssue?,
                processor: XdVcsChangeProcessor,
                user: XdUser?,
                noUserFoundReason: XdNoUserReason?,
                authorName: String?) {
        this.issue = issue
        this.processor = processor
        this.user = user
        this.noUserReason = noUserFoundReason
        this.vcsUserName = authorName
    }
}
