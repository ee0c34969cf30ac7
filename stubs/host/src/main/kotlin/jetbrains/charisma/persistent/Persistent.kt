// Stand-in for the host's API: the logged-in user, the all-users group and the notifications settings.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull

/** Login of the user the current thread works for; the host sets it per request. */
object LoggedInUser {
    val login: ThreadLocal<String?> = ThreadLocal()
    @Volatile
    var defaultLogin = "admin"
}

val xdLoggedInUser: XdUser
    get() {
        val login = LoggedInUser.login.get() ?: LoggedInUser.defaultLogin
        return XdUser.all().filter { it.login eq login }.firstOrNull() ?: throw IllegalStateException("No user $login")
    }

val loggedInUser: XdUser get() = xdLoggedInUser

val xdAllUsersGroup: XdUserGroup get() = XdUserGroup.all().filter { it.allUsersGroup eq true }.first()

val xdNotificationsConfig: XdNotificationsConfig get() = XdNotificationsConfig.all().first()
