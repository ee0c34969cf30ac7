// Stand-in for the host's API: reads a value from a pojo, or from the stored entity it names.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty1

@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> getFromPojoOrFind(pojo: T, property: KProperty1<T, V>, required: Boolean): V {
    if (pojo.provides(property)) return property.get(pojo)
    val stored = (pojo as? DatabaseEntity)?.let { XodusDatabase.find(it) } as T?
    if (stored == null && required) throw IllegalArgumentException("${property.name} is required")
    return stored?.let { property.get(it) } as V
}

@JvmName("getFromThisPojoOrFind")
fun <T : Entity, V> T.getFromPojoOrFind(property: KProperty1<T, V>, required: Boolean): V = getFromPojoOrFind(this, property, required)
