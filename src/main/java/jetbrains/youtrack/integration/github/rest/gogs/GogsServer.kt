/*
 * Describes a Gogs hosting server and ties it to GogsChangesProcessor, both as a Kotlin class and
 * as the persistent entity type that changesProcessorType returns.
 */
package jetbrains.youtrack.integration.github.rest.gogs

import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGogsServer
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class GogsServer : VcsHostingServer<GogsChangesProcessor>() {
    override val xdEntity: XdGogsServer
        get() = entity.toXd()

    fun changesProcessorClass(): KClass<GogsChangesProcessor> = GogsChangesProcessor::class

    /**
     * Marked final, so subclasses keep XdGogsChangesProcessor as their processor type.
     */
    final override fun changesProcessorType(): XdGogsChangesProcessor.Companion = XdGogsChangesProcessor
}
