/*
 * Chooses the REST wrapper class for a stored changes-processor entity. Setter injection merges
 * the pairs from every mapping container into one map. wrap then resolves the entity's persistent
 * type through XdModel and wraps it with the mapped class, falling back to the base processor type
 * when either lookup finds nothing.
 */
package jetbrains.youtrack.integration.github.rest

import javax.inject.Inject

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

import org.springframework.stereotype.Component

@Component("vcsHostingProcessorsTypeMapping")
class VcsHostingProcessorsTypeMapping : TypeMapping {

  private val mappings = HashMap<XdEntityType<*>, Class<out VcsHostingChangesProcessor>>()

  /**
   * Computed once on first read, so it only reflects mappings injected before that read.
   */
  override val allTypes: Set<Class<out DatabaseEntity>> by lazy { mappings.values.toSet() }

  @Suppress("unused")
  @Inject
  fun setMappingContainers(containers: Collection<VcsHostingChangesProcessorMappingContainer>) {
    // If two containers list the same entity type, the pair merged last wins.
    mappings.putAll(containers.flatMap { it.awares })
  }

  override val baseEntityType: XdEntityType<*> get() = XdVcsHostingChangesProcessor

  override val baseType: Class<out DatabaseEntity> get() = VcsHostingChangesProcessor::class.java

  override fun wrap(it: Entity): VcsHostingChangesProcessor {
    val entityType = XdModel[it.type]?.entityType ?: XdVcsHostingChangesProcessor
    val targetType = mappings.getOrDefault(entityType, VcsHostingChangesProcessor::class.java)
    return XodusDatabase.wrap(targetType, it)
  }

}
