/*
 * Binds a Gitea server entity to its processor types: changesProcessorType returns the persistent
 * XdGiteaChangesProcessor, changesProcessorClass returns the REST class, and xdEntity converts the
 * underlying entity with toXd.
 */
package jetbrains.youtrack.integration.github.rest.gitea

import jetbrains.youtrack.integration.github.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGiteaServer
import jetbrains.youtrack.integration.github.rest.VcsHostingServer

import kotlinx.dnq.toXd

open class GiteaServer : VcsHostingServer<GiteaChangesProcessor>() {
  /**
   * Being final, subclasses cannot swap the processor type.
   */
  final override fun changesProcessorType() = XdGiteaChangesProcessor

  fun changesProcessorClass() = GiteaChangesProcessor::class

  override val xdEntity: XdGiteaServer
    get() = entity.toXd()
}
