/*
 * Persists the BitBucket cloud server as a hosting-server entity with integration type
 * "BitBucket". Its factory creates records that are enabled and point at the fixed cloud URL.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdNaturalEntityType

open class XdBitBucketCloudServer(entity: Entity) : XdVcsHostingServer(entity) {

    override val integrationType: String
        get() = XdBitBucketCloudServer.TYPE

    /**
     * The stored entity type name "BitBucketServer" differs from both TYPE and the class name.
     */
    companion object : XdNaturalEntityType<XdBitBucketCloudServer>("BitBucketServer", LegacyStoreContainer) {
        const val URL = "https://bitbucket.org"
        const val TYPE = "BitBucket"

        /**
         * The defaults are set before init() runs, so a caller's init can still override enabled
         * or url.
         */
        override fun new(init: XdBitBucketCloudServer.() -> Unit): XdBitBucketCloudServer = super.new {
            this.enabled = true
            this.url = URL
            init()
        }
    }
}
