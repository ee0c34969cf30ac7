// Stand-in for the host's API: REST entities over stored entities, and how the host binds, finds and stores them.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientStores
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import java.lang.reflect.Modifier
import kotlin.reflect.full.memberProperties

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    private var bound: Entity? = null

    /** The stored entity; a pojo reads as the stored entity it names, if any. */
    var entity: Entity
        get() = bound ?: XodusDatabase.find(this)?.entity ?: throw IllegalStateException("${javaClass.simpleName} names no stored entity")
        set(value) {
            bound = value
        }

    override val isPojo get() = bound == null

    open val xdEntity: XdEntity get() = entity.toXd()

    /** The id of a bound entity, or the id a pojo names. */
    val id: String? get() = bound?.toIdString() ?: pojoValues["id"] as String?

    open fun canUpdate(): Boolean = true

    override fun equals(other: Any?) = other is DatabaseEntity && if (isPojo) this === other else bound == other.bound
    override fun hashCode() = bound?.hashCode() ?: System.identityHashCode(this)
}

object XodusDatabase {
    /** Host classes with their stored types; the plug-in's come from its [TypeMapping] beans. */
    val hostTypes = LinkedHashMap<Class<out DatabaseEntity>, XdEntityType<*>>()

    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also { it.entity = entity }

    fun typeMappings(): Collection<TypeMapping> = ServiceLocator.context.getBeansOfType(TypeMapping::class.java).values

    /** The bound REST entity of a stored one, through the host's classes or a type mapping. */
    fun wrap(entity: Entity): DatabaseEntity {
        hostTypes.entries.firstOrNull { it.value.entityType == entity.type }?.let { return wrap(it.key, entity) }
        val mapping = typeMappings().firstOrNull { XdModel.isSubtype(entity.type, it.baseEntityType as XdNaturalEntityType<*>) }
            ?: throw IllegalArgumentException("No REST type for ${entity.type}")
        return mapping.wrap(entity)
    }

    /** The stored type that the REST class stands for. */
    fun storedTypeOf(type: Class<out DatabaseEntity>): XdEntityType<*> {
        hostTypes[type]?.let { return it }
        for (mapping in typeMappings().filter { it.baseType.isAssignableFrom(type) }) {
            XdModel.types().filter { XdModel.isSubtype(it.entityType, mapping.baseEntityType as XdNaturalEntityType<*>) && !Modifier.isAbstract(it.entityClass.modifiers) }
                .firstOrNull { mapping.wrap(ProbeEntity(it.entityType)).javaClass == type }?.let { return it }
        }
        throw IllegalArgumentException("No stored type for ${type.simpleName}")
    }

    /** The stored entity a pojo names: by its id, or else by every simple value it provides. */
    fun find(pojo: DatabaseEntity): DatabaseEntity? {
        if (!pojo.isPojo) return pojo
        pojo.id?.let { id -> return TransientStores.current.getEntity(id.substringAfter('-').toLong())?.let { wrap(it) } }
        val values = pojo.pojoValues.filterValues { it !is jetbrains.gap.resource.Entity && it != null }
        val type = storedTypeOf(pojo.javaClass)
        return type.all().iterate().map { wrap(pojo.javaClass, it.entity) }.firstOrNull { stored ->
            values.all { (name, value) -> stored.javaClass.kotlin.memberProperties.first { it.name == name }.getter.call(stored) == value }
        }
    }

    private class ProbeEntity(override val type: String) : Entity {
        override val id get() = throw UnsupportedOperationException()
        override val isNew get() = true
        override val isRemoved get() = false
        override fun getProperty(name: String): Comparable<*>? = null
        override fun setProperty(name: String, value: Comparable<*>?) = Unit
        override fun deleteProperty(name: String) = false
        override fun getLink(name: String): Entity? = null
        override fun getLinks(name: String): List<Entity> = emptyList()
        override fun setLink(name: String, target: Entity?) = Unit
        override fun addLink(name: String, target: Entity) = Unit
        override fun deleteLink(name: String, target: Entity) = false
        override fun hasChanges(name: String) = false
        override fun delete() = Unit
    }
}
