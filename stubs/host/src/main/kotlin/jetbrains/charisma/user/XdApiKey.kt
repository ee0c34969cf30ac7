// Stand-in for the host's API: API keys.
package jetbrains.charisma.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp
import java.util.UUID

class XdApiKey(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApiKey>("ApiKey", LegacyStoreContainer) {
        /** A new key with a fresh random value. */
        fun create() = new { key = UUID.randomUUID().toString() }
    }

    var key by xdStringProp()
}
