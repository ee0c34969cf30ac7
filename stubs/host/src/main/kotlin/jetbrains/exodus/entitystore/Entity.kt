// Stand-in for the host's API: stored entities of the in-memory store that replaces the host's database here.
package jetbrains.exodus.entitystore

data class EntityId(val typeId: Int, val localId: Long) {
    override fun toString() = "$typeId-$localId"
}

/**
 * A stored entity: a type name, an id, properties and named links to other entities.
 */
interface Entity {
    val type: String
    val id: EntityId
    val isNew: Boolean
    val isRemoved: Boolean
    fun toIdString(): String = id.toString()
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>?)
    fun deleteProperty(name: String): Boolean
    fun getLink(name: String): Entity?
    fun getLinks(name: String): List<Entity>
    fun setLink(name: String, target: Entity?)
    fun addLink(name: String, target: Entity)
    fun deleteLink(name: String, target: Entity): Boolean
    /** Whether the property or link differs from its value at the start of the transaction. */
    fun hasChanges(name: String): Boolean
    fun delete()
}
