/*
 * Stores Gitea connections under their own entity type while inheriting every property and change
 * URL rule of the Gogs processor. Only getService changes, pointing at the Gitea service.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.github.giteaService
import jetbrains.youtrack.integration.vcs.service.VcsHostingService
import kotlinx.dnq.XdNaturalEntityType

/**
 * Gitea speaks the Gogs API, so only the service differs.
 */
class XdGiteaChangesProcessor(entity: Entity) : XdGogsChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGiteaChangesProcessor>("GiteaChangesProcessor", LegacyStoreContainer)

    @Suppress("UNCHECKED_CAST")
    override fun getService() = giteaService as VcsHostingService<Any, Any>
}
