// Stand-in for the host's API: permission checks of the host's users, from the permissions stored with each user.
package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission

private fun XdUser.permissionList() = permissions.orEmpty().split(',').map { it.trim() }

fun XdUser.hasPermission(permission: Permission) = permission.name in permissionList()

fun XdUser.hasPermissionInProject(permission: Permission, project: Entity) =
    hasPermission(permission) || "${permission.name}:${project.getProperty("shortName")}" in permissionList()
