// Stand-in for the host's API: the REST entity of a user group.
package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class UserGroup : DatabaseEntity() {
    var name by string()

    companion object {
        /** The stored group that the pojo names. */
        fun update(pojo: UserGroup?): UserGroup? = pojo?.let {
            XodusDatabase.find(it) as UserGroup? ?: throw IllegalArgumentException("No group matches the request")
        }
    }
}
