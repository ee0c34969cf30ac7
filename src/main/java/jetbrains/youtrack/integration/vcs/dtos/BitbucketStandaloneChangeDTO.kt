/*
 * Builds a change record from a BitbucketStandaloneCommit, with the commit author's name as the
 * user name and the branch passed in separately, possibly null, rather than read from the commit.
 */
package jetbrains.youtrack.integration.vcs.dtos

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone.BitbucketStandaloneCommit
import jetbrains.youtrack.persistent.XdIssue

open class BitbucketStandaloneChangeDTO : CommonChangeDTO {
    constructor() : super()

    constructor(
            issue: XdIssue?,
            user: XdUser?,
            noUserFoundReason: XdNoUserReason?,
            bbCommit: BitbucketStandaloneCommit,
            processor: XdVcsChangeProcessor,
            branch : String?
    ) : super(issue, processor, user, noUserFoundReason, bbCommit.author.name) {
        this.id = bbCommit.id
        this.branch = branch
        this.version = bbCommit.id
        // The author timestamp is stored as it is, without the text parsing the other change types
        // apply.
        this.date = bbCommit.authorTimeStamp
        this.files = -1
        // "${revision}" in the message becomes the commit id, which also fills both id and
        // version.
        this.comment = bbCommit.message.replace("\${revision}",  bbCommit.id)
    }
}
