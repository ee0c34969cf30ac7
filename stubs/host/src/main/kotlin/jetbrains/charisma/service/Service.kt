// Stand-in for the host's API: project user fields and the hooks of group merges.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery

class UserFields {
    fun getAssigneeGroups(project: XdProject): XdQuery<XdUserGroup> = project.assigneeGroups
}

val userFields = UserFields()

/** Called when a group is merged into another or deleted, so a plug-in can move its references. */
interface XdUserGroupMergeHandler {
    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)
    fun hasUsages(group: XdUserGroup): Boolean
}
