package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/**
 * A commit stored for a changes processor, linked to the issues its message mentions.
 */
class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange", LegacyStoreContainer) {
        /**
         * The changes whose main processor is the given one.
         */
        fun filterByMainProcessor(processor: XdVcsChangeProcessor): XdQuery<XdVcsChange> =
            query(XdVcsChange::processor eq processor)
    }

    var version by xdStringProp()

    var date by xdDateTimeProp()

    var text by xdStringProp()

    var branch by xdStringProp()

    var user by xdLink0_1(XdUser)

    var vcsUserName by xdStringProp()

    /**
     * Kept by name; null when the user was found.
     */
    private var noUserReasonName by xdStringProp(dbName = "noUserReason")

    var noUserReason: XdNoUserReason?
        get() = noUserReasonName?.let { XdNoUserReason.valueOf(it) }
        set(value) {
            noUserReasonName = value?.name
        }

    /**
     * The processor that stored the change.
     */
    var processor by xdLink1(XdVcsChangeProcessor)

    val processors by xdLink0_N(XdVcsChangeProcessor)

    val issues by xdLink0_N(XdIssue)
}
