/*
 * Persists a self-hosted BitBucket server as a hosting-server entity. Unlike the cloud server, it
 * sets no default URL, so the url comes only from the caller's init.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdNaturalEntityType

open class XdBitBucketStandaloneServer(entity: Entity) : XdVcsHostingServer(entity) {

    override val integrationType: String
        get() = XdBitBucketStandaloneServer.TYPE

    companion object : XdNaturalEntityType<XdBitBucketStandaloneServer>("BitBucketStandaloneServer", LegacyStoreContainer) {
        /**
         * Here TYPE matches the stored entity type name.
         */
        const val TYPE = "BitBucketStandaloneServer"

        /**
         * enabled is set to true before init(), so the caller can still override it.
         */
        override fun new(init: XdBitBucketStandaloneServer.() -> Unit): XdBitBucketStandaloneServer = super.new {
            this.enabled = true
            init()
        }
    }
}
