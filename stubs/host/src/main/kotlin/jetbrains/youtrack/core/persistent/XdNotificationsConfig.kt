// Stand-in for the host's API: the notifications settings, which hold the host's base URL.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdNotificationsConfig>("NotificationsConfig", LegacyStoreContainer)

    var baseUrl by xdStringProp()
}
