/*
 * Stores a Gitea server as a VCS hosting server whose companion creates new records already
 * enabled.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdGiteaServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdGiteaServer>("GiteaServer", LegacyStoreContainer) {
        const val TYPE = "Gitea"

        // New servers start out enabled before the caller's initializer runs
        override fun new(init: XdGiteaServer.() -> Unit): XdGiteaServer = super.new {
            enabled = true
            // Running init after the default lets a caller that sets enabled to false keep that
            // value.
            init()
        }
    }

    override val integrationType = TYPE
}
