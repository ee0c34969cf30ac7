// Stand-in for the host's API: maps stored entities of a type hierarchy to REST classes.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

interface TypeMapping {
    val allTypes: Set<Class<out DatabaseEntity>>
    val baseEntityType: XdEntityType<*>
    val baseType: Class<out DatabaseEntity>
    fun wrap(it: Entity): DatabaseEntity
}
