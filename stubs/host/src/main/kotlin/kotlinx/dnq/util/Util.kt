// Stand-in for the host's API: helpers of the typed entity layer.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

/** Whether the property differs from its value at the start of the transaction; the same on old and current. */
infix fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean = entity.hasChanges(property.name)

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    get() = companionObjectInstance as XdEntityType<T>

@Suppress("UNUSED_PARAMETER")
fun KProperty1<*, *>.getDBName(entityType: XdEntityType<*>): String = name
