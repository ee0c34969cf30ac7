// Stand-in for the host's API: typed listeners of the store's change events.
package kotlinx.dnq.listener

import jetbrains.exodus.database.EntityChangeListener
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd

interface XdEntityListener<T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun removedSyncAfterConstraints(removed: T) {}
    fun updatedSync(old: T, current: T) {}
}

/** Calls the listener for the changes of entities of the type and its subtypes. */
fun <T : XdEntity> IEventsMultiplexer.addListener(xdType: XdNaturalEntityType<T>, listener: XdEntityListener<T>) {
    addListener(object : EntityChangeListener {
        override fun accepts(type: String) = XdModel.isSubtype(type, xdType)
        override fun added(added: Entity) = listener.addedSyncBeforeConstraints(added.toXd())
        override fun updated(old: Entity, current: Entity) {
            // Here both update callbacks run back to back, with no constraint check before or
            // between them, unlike Xodus-DNQ, which checks constraints after the
            // before-constraints callbacks.
            listener.updatedSyncBeforeConstraints(xdType.wrapAs(old), current.toXd())
            listener.updatedSync(xdType.wrapAs(old), current.toXd())
        }
        override fun removed(removed: Entity) = listener.removedSyncAfterConstraints(removed.toXd())
    })
}

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdNaturalEntityType<T>.wrapAs(old: Entity): T = XdModel[old.type]!!.entityType.wrap(old) as T
