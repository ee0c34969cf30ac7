// Stand-in for the host's API: delegates of REST entity properties. A bound entity reads and writes its stored entity; a pojo keeps the values.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

/** Decides whether the current user may see a property of an entity. */
fun interface SecurityFilter {
    fun accepts(entity: Entity): Boolean
}

class PrimitiveMetadata<T>(private val convert: (Any?) -> T, private val dbName: String? = null, private val securityFilter: SecurityFilter? = null) {
    fun by(name: String) = PrimitiveMetadata(convert, name, securityFilter)
    fun filter(filter: SecurityFilter) = PrimitiveMetadata(convert, dbName, filter)

    operator fun getValue(thisRef: Entity, property: KProperty<*>): T {
        if (thisRef.isPojo) return convert(thisRef.pojoValues[property.name])
        if (securityFilter?.accepts(thisRef) == false) return convert(null)
        return convert((thisRef as DatabaseEntity).entity.getProperty(dbName ?: property.name))
    }

    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
        if (thisRef.isPojo) thisRef.pojoValues[property.name] = value
        else (thisRef as DatabaseEntity).entity.setProperty(dbName ?: property.name, value as Comparable<*>?)
    }
}

fun string() = PrimitiveMetadata({ it?.toString() })
fun long() = PrimitiveMetadata({ if (it is Number) it.toLong() else it?.toString()?.toLongOrNull() })
fun boolean() = PrimitiveMetadata({ it as Boolean? ?: false })

/** A value that is never stored: a pojo keeps it, a bound entity too. */
class PojoValue<T> {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef.pojoValues[property.name] as T
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
        thisRef.pojoValues[property.name] = value
    }
}

fun <T> delegate() = PojoValue<T>()
