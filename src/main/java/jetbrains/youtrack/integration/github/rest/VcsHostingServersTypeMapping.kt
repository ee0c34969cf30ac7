/*
 * Wraps stored VCS hosting server entities in REST wrapper classes. Injected containers register
 * which wrapper class belongs to each persistent entity type, and wrap uses that map to pick the
 * class for an entity. allTypes is computed lazily once, so it only sees mappings registered
 * before its first read.
 */
package jetbrains.youtrack.integration.github.rest

import java.util.HashMap
import javax.inject.Inject
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingServer
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import org.springframework.stereotype.Component

@Component("vcsHostingServersTypeMapping")
class VcsHostingServersTypeMapping : TypeMapping {
    private val mappings = HashMap<XdEntityType<*>, Class<out VcsHostingServer<*>>>()

    override val allTypes: Set<Class<out DatabaseEntity>> by lazy { mappings.values.toSet() }

    @Inject
    fun setMappingContainers(containers: Collection<VcsHostingServersMappingContainer>) {
        mappings.putAll(containers.flatMap { it.awares })
    }

    override fun wrap(it: Entity): VcsHostingServer<*> {
        // If the model has no registered type for the entity's type name, the base hosting server
        // type is used as the key instead.
        val type = XdModel.get(it.type)?.entityType ?: XdVcsHostingServer
        // Entity types with no registered wrapper fall back to the generic VcsHostingServer class.
        val targetType = mappings.getOrDefault(type, VcsHostingServer::class.java)
        return XodusDatabase.wrap(targetType, it)
    }

    override val baseType: Class<out DatabaseEntity> get() {
        return VcsHostingServer::class.java
    }

    override val baseEntityType: XdEntityType<*> get() {
        return XdVcsHostingServer
    }
}
