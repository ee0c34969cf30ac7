/*
 * Builds a change record from a BitBucket20Commit: the constructor resolves the author name for
 * the CommonChangeDTO superclass, then copies the hash, branch, date and message into its fields.
 */
package jetbrains.youtrack.integration.vcs.dtos

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.toDatetime
import jetbrains.youtrack.integration.vcs.rest.bitbucket.BitBucket20Commit
import jetbrains.youtrack.persistent.XdIssue

class BitBucketChangeDTO : CommonChangeDTO {
    constructor() : super()

    /**
     * The user name is the nickname of the commit author's linked user, falling back to
     * rawUserName when no user is attached.
     */
    constructor(
            issue: XdIssue?,
            user: XdUser?,
            noUserFoundReason: XdNoUserReason?,
            bbCommit: BitBucket20Commit,
            processor: XdVcsChangeProcessor,
            rawUserName : String?
    ) : super(issue, processor, user, noUserFoundReason, bbCommit.author.user?.nickname ?: rawUserName) {
        this.id = bbCommit.hash
        this.branch = bbCommit.branch
        this.version = bbCommit.hash
        // Every " 00:00" in the date text becomes " +00:00" before it is parsed with
        // BitBucket20Commit.DATE_FORMAT.
        this.date = bbCommit.date.replace(" 00:00", " +00:00").toDatetime(BitBucket20Commit.DATE_FORMAT)
        this.files = -1
        // Each "${revision}" placeholder in the message is replaced by the commit hash.
        this.comment = bbCommit.message.replace("\${revision}",  bbCommit.hash)
    }
}
