package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.XdVcsServer

import kotlinx.dnq.XdNaturalEntityType

abstract class XdVcsHostingServer(entity: Entity) : XdVcsServer(entity) {
    /**
     * The stored entity type name differs from the class name; renaming it would detach entities
     * already persisted under it.
     */
    companion object : XdNaturalEntityType<XdVcsHostingServer>("GithubCloneServer", LegacyStoreContainer)

    /**
     * The name of the integration in logs and messages, the same as its service's.
     */
    abstract val integrationType: String
}
