/*
 * Persists a Gogs server as a "GogsServer" entity that reports "Gogs" as its integration type and
 * is enabled on creation.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdGogsServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdGogsServer>("GogsServer", LegacyStoreContainer) {
        const val TYPE = "Gogs"

        // New servers start out enabled before the caller's initializer runs
        override fun new(init: XdGogsServer.() -> Unit): XdGogsServer = super.new {
            enabled = true
            // Because init runs after enabled is set, a caller can still create the server
            // disabled.
            init()
        }
    }

    override val integrationType = TYPE
}
