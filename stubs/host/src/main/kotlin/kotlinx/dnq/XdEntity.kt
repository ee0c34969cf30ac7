// Stand-in for the host's API: the typed entity layer over the in-memory store.
package kotlinx.dnq

import jetbrains.exodus.database.TransientStores
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlin.reflect.KProperty1

abstract class XdEntity(val entity: Entity) {
    val entityId get() = entity.id
    val isNew get() = entity.isNew
    val isRemoved get() = entity.isRemoved

    /** Called by `new` before the caller's initializer. */
    open fun constructor() {}

    open fun delete() = entity.delete()

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity})"
}

interface XdEntityType<T : XdEntity> {
    val entityType: String
    fun all(): XdQuery<T>
    fun wrap(entity: Entity): T
}

/**
 * The companion of an Xd class: names its stored type and registers it in [XdModel]. The Xd class
 * is the class the companion is declared in.
 */
abstract class XdNaturalEntityType<T : XdEntity>(entityTypeName: String? = null, @Suppress("UNUSED_PARAMETER") storeContainer: Any? = null) : XdEntityType<T> {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> = javaClass.enclosingClass as Class<T>
    override val entityType: String = entityTypeName ?: entityClass.simpleName.removePrefix("Xd")

    open val compositeIndices: List<List<KProperty1<T, *>>> get() = emptyList()

    init {
        XdModel.register(this)
    }

    override fun all(): XdQuery<T> = XdQueryImpl(this) {
        TransientStores.current.getAll().asSequence().filter { XdModel.isSubtype(it.type, this) }.map { it.toXd<T>() }
    }

    override fun wrap(entity: Entity): T = entityClass.getConstructor(Entity::class.java).newInstance(entity)

    open fun new(init: T.() -> Unit = {}): T {
        val xd = wrap(TransientStores.current.newEntity(entityType))
        xd.constructor()
        xd.init()
        return xd
    }
}

class XdHierarchyNode(val entityType: XdNaturalEntityType<*>)

object XdModel {
    private val types = LinkedHashMap<String, XdNaturalEntityType<*>>()

    fun register(type: XdNaturalEntityType<*>) {
        types[type.entityType] = type
    }

    fun types(): List<XdNaturalEntityType<*>> = types.values.toList()

    operator fun get(entityType: String): XdHierarchyNode? = types[entityType]?.let { XdHierarchyNode(it) }

    fun isSubtype(entityType: String, of: XdNaturalEntityType<*>): Boolean =
        types[entityType]?.let { of.entityClass.isAssignableFrom(it.entityClass) } ?: false

    /** Loads the companions of the given Xd classes, so that their stored types are known. */
    fun registerClasses(classes: Iterable<Class<*>>) {
        classes.filter { XdEntity::class.java.isAssignableFrom(it) }.forEach { Class.forName(it.name, true, it.classLoader) }
    }

    fun toXd(entity: Entity): XdEntity = (types[entity.type] ?: throw IllegalArgumentException("Unknown entity type ${entity.type}")).wrap(entity)
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.toXd(this) as T
