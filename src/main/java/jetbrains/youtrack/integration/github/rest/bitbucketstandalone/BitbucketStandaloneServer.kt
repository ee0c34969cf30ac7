/*
 * Ties the REST view of a self-hosted Bitbucket server to its persisted entity, and names both the
 * REST class and the persisted type of its changes processors.
 */
package jetbrains.youtrack.integration.github.rest.bitbucketstandalone

import jetbrains.youtrack.integration.github.persistence.XdBitBucketStandaloneServer
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlin.reflect.KClass
import kotlinx.dnq.toXd

open class BitbucketStandaloneServer : VcsHostingServer<BitbucketStandaloneChangesProcessor>() {
    override val xdEntity: XdBitBucketStandaloneServer
        get() = entity.toXd()


    fun changesProcessorClass(): KClass<BitbucketStandaloneChangesProcessor> = BitbucketStandaloneChangesProcessor::class

    /**
     * Marked final, so subclasses cannot change the persisted processor type.
     */
    final override fun changesProcessorType() = XdBitbucketStandaloneChangesProcessor
}
