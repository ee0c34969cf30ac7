// Stand-in for the host's API: REST properties that are links to other entities.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class LinkMetadata<T : DatabaseEntity>(private val type: KClass<T>, private val dbName: String? = null, private val securityFilter: SecurityFilter? = null) {
    fun by(name: String) = LinkMetadata(type, name, securityFilter)
    fun filter(filter: SecurityFilter) = LinkMetadata(type, dbName, filter)

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? {
        if (thisRef.isPojo) return thisRef.pojoValues[property.name] as T?
        if (securityFilter?.accepts(thisRef) == false) return null
        return (thisRef as DatabaseEntity).entity.getLink(dbName ?: property.name)?.let { XodusDatabase.wrap(type.java, it) }
    }

    /** A bound entity links to the stored entity the value names. */
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T?) {
        if (thisRef.isPojo) thisRef.pojoValues[property.name] = value
        else (thisRef as DatabaseEntity).entity.setLink(dbName ?: property.name, value?.let {
            (XodusDatabase.find(it) ?: throw IllegalArgumentException("No stored ${type.simpleName} matches the request")).entity
        })
    }
}

fun <T : DatabaseEntity> directed(type: KClass<T>) = LinkMetadata(type)
