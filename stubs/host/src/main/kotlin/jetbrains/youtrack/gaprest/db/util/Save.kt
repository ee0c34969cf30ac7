// Stand-in for the host's API: stores a pojo as a new entity.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdNaturalEntityType
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

/** Creates an entity of the stored type the pojo's class stands for, copies the provided values and returns it bound. */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> save(pojo: T): T {
    val created = (XodusDatabase.storedTypeOf(pojo.javaClass) as XdNaturalEntityType<*>).new()
    val bound = XodusDatabase.wrap(pojo.javaClass, created.entity)
    pojo.javaClass.kotlin.memberProperties.filter { it.name in pojo.pojoValues && it is KMutableProperty1<*, *> }.forEach {
        (it as KMutableProperty1<T, Any?>).set(bound, pojo.pojoValues[it.name])
    }
    return bound
}
