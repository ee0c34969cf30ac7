/*
 * Keeps hosting change processors pointing at a group that still exists: deleting a group hands
 * its processors to the successor just as a merge does, and hasUsages reports whether any
 * processor still references the group.
 */
package jetbrains.youtrack.integration.vcs.plugin

import jetbrains.charisma.service.XdUserGroupMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class GithubUserGroupMergeHandler : XdUserGroupMergeHandler {
    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        groupMerged(deleted, successor)
    }

    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        // Matching processors are collected into a list first, then each one's committers is set
        // to the target group.
        getRelevantProcessors(from).toList().forEach { it.committers = to }
    }

    private fun getRelevantProcessors(group: XdUserGroup) = XdVcsHostingChangesProcessor.query(
        XdVcsHostingChangesProcessor::committers eq group
    )

    override fun hasUsages(group: XdUserGroup): Boolean = getRelevantProcessors(group).isNotEmpty()

}
