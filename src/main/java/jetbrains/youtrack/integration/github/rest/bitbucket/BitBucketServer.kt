/*
 * REST wrapper for Bitbucket Cloud server entities, linking them to BitBucketChangesProcessor both
 * as a Kotlin class and as a persistent entity type.
 */
package jetbrains.youtrack.integration.github.rest.bitbucket

import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlin.reflect.KClass
import kotlinx.dnq.toXd

open class BitBucketServer : VcsHostingServer<BitBucketChangesProcessor>() {
    final fun changesProcessorClass(): KClass<BitBucketChangesProcessor> = BitBucketChangesProcessor::class
    override val xdEntity: XdBitBucketCloudServer
        get() = entity.toXd()

    /**
     * Always reported as predefined, whatever the stored entity holds.
     */
    override val isPredefined: Boolean = true
    final override fun changesProcessorType(): XdBitBucketChangesProcessor.Companion {
        return XdBitBucketChangesProcessor.Companion
    }
}
