// Stand-in for the host's API: the host's users and groups.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer)

    var login by xdStringProp()
    var email by xdStringProp()

    /** Comma-separated permissions: `NAME` holds everywhere, `NAME:SHORTNAME` in one project. */
    var permissions by xdStringProp()

    val groups: XdQuery<XdUserGroup> get() = XdUserGroup.all().filter { it.users.iterate().any { u -> u == this@XdUser } eq true }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)

    var name by xdStringProp()

    /** Whether this is the group every user belongs to. */
    var allUsersGroup by xdBooleanProp()

    val users by xdLink0_N(XdUser)

    val aggregatedUsers: XdQuery<XdUser> get() = if (allUsersGroup) XdUser.all() else users
}
