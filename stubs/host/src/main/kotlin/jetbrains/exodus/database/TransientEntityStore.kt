// Stand-in for the host's API: an in-memory entity store with transactions, rollback and change events.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import java.util.concurrent.locks.ReentrantLock

/** Receives the changes of a transaction before it commits, inside it. */
interface EntityChangeListener {
    fun accepts(type: String): Boolean
    fun added(added: Entity) {}
    fun updated(old: Entity, current: Entity) {}
    fun removed(removed: Entity) {}
}

interface IEventsMultiplexer {
    fun addListener(listener: EntityChangeListener)
}

class EventsMultiplexer : IEventsMultiplexer {
    val listeners = mutableListOf<EntityChangeListener>()
    override fun addListener(listener: EntityChangeListener) {
        listeners += listener
    }
}

class TransientEntityStore {
    private val lock = ReentrantLock()
    /**
     * Entities live only in this map for the life of the process, so nothing is written to disk,
     * unlike Xodus, which keeps its entities in a persistent database.
     */
    private val entities = LinkedHashMap<Long, StoredEntity>()
    private val typeIds = LinkedHashMap<String, Int>()
    private var nextId = 1L
    private val current = ThreadLocal<Transaction?>()
    val eventsMultiplexer = EventsMultiplexer()

    /**
     * Runs the block in a transaction; a nested call joins the open one. An exception rolls the
     * transaction back and propagates.
     */
    fun <T> transactional(queryCancellingPolicy: Any? = null, block: () -> T): T {
        // The queryCancellingPolicy argument is never read, so no query here is cancelled, unlike
        // Xodus, where the policy can stop a query that runs too long.
        if (current.get() != null) return block()
        // Every top-level transaction holds this one store-wide lock until it ends, so
        // transactions on different threads run strictly one after another, unlike Xodus, where
        // transactions on different threads can run at the same time.
        lock.lock()
        val txn = Transaction()
        current.set(txn)
        try {
            val result = block()
            flush(txn)
            return result
        } catch (e: Throwable) {
            txn.rollback()
            throw e
        } finally {
            current.set(null)
            lock.unlock()
        }
    }

    fun currentTransaction(): Transaction? = current.get()

    internal fun requireTransaction() = current.get() ?: throw IllegalStateException("No transaction is open")

    fun newEntity(type: String): Entity {
        val txn = requireTransaction()
        val entity = StoredEntity(this, type, EntityId(typeIds.getOrPut(type) { typeIds.size }, nextId++))
        entities[entity.id.localId] = entity
        txn.created += entity
        return entity
    }

    fun getAll(): List<Entity> = entities.values.filter { !it.removed }

    fun getEntity(localId: Long): Entity? = entities[localId]?.takeIf { !it.removed }

    private fun flush(txn: Transaction) {
        val notified = HashSet<StoredEntity>()
        while (true) {
            val pending = (txn.created + txn.originals.keys + txn.removed).filter { notified.add(it) }
            if (pending.isEmpty()) break
            for (e in pending) {
                val listeners = eventsMultiplexer.listeners.filter { it.accepts(e.type) }
                when {
                    e in txn.created && e.removed -> Unit
                    e.removed -> listeners.forEach { it.removed(e) }
                    e in txn.created -> listeners.forEach { it.added(e) }
                    e.changed() -> {
                        val old = OldEntity(e, txn.originals.getValue(e))
                        listeners.forEach { it.updated(old, e) }
                    }
                }
            }
        }
        val removed = entities.values.filter { it.removed }
        removed.forEach { entities.remove(it.id.localId) }
        if (removed.isNotEmpty()) entities.values.forEach { e -> e.links.values.forEach { it.removeAll(removed) } }
    }

    class Snapshot(val props: Map<String, Comparable<*>>, val links: Map<String, List<StoredEntity>>, val removed: Boolean)

    inner class Transaction {
        val created = LinkedHashSet<StoredEntity>()
        val originals = LinkedHashMap<StoredEntity, Snapshot>()
        val removed = LinkedHashSet<StoredEntity>()

        internal fun rollback() {
            created.forEach { entities.remove(it.id.localId) }
            originals.forEach { (e, s) ->
                e.props.clear(); e.props.putAll(s.props)
                e.links.clear(); s.links.forEach { (k, v) -> e.links[k] = v.toMutableList() }
                e.removed = s.removed
            }
        }
    }

    class StoredEntity(private val store: TransientEntityStore, override val type: String, override val id: EntityId) : Entity {
        val props = LinkedHashMap<String, Comparable<*>>()
        val links = LinkedHashMap<String, MutableList<StoredEntity>>()
        var removed = false

        private fun touch() {
            val txn = store.requireTransaction()
            if (this !in txn.created && this !in txn.originals) {
                txn.originals[this] = Snapshot(LinkedHashMap(props), links.mapValues { it.value.toList() }, removed)
            }
        }

        private fun original() = store.currentTransaction()?.originals?.get(this)

        internal fun changed(): Boolean = original()?.let { s ->
            s.props != props || s.links.filterValues { it.isNotEmpty() } != links.filterValues { it.isNotEmpty() }
        } ?: false

        override val isNew get() = store.currentTransaction()?.created?.contains(this) == true
        override val isRemoved get() = removed

        override fun getProperty(name: String): Comparable<*>? = props[name]
        override fun setProperty(name: String, value: Comparable<*>?) {
            touch()
            if (value == null) props.remove(name) else props[name] = value
        }
        override fun deleteProperty(name: String): Boolean {
            touch()
            return props.remove(name) != null
        }

        override fun getLink(name: String): Entity? = links[name]?.firstOrNull()
        override fun getLinks(name: String): List<Entity> = links[name]?.toList() ?: emptyList()
        override fun setLink(name: String, target: Entity?) {
            touch()
            links[name] = if (target == null) mutableListOf() else mutableListOf(target as StoredEntity)
        }
        override fun addLink(name: String, target: Entity) {
            touch()
            val list = links.getOrPut(name) { mutableListOf() }
            if (target !in list) list += target as StoredEntity
        }
        override fun deleteLink(name: String, target: Entity): Boolean {
            touch()
            return links[name]?.remove(target) == true
        }

        override fun hasChanges(name: String): Boolean {
            if (isNew) return props.containsKey(name) || !links[name].isNullOrEmpty()
            val s = original() ?: return false
            return s.props[name] != props[name] || (s.links[name] ?: emptyList()) != (links[name] ?: emptyList<StoredEntity>())
        }

        override fun delete() {
            touch()
            removed = true
            store.requireTransaction().removed += this
        }

        override fun toString() = "$type[$id]"
    }

    /** The state of an entity at the start of the transaction, read-only. */
    class OldEntity(val current: StoredEntity, private val snapshot: Snapshot) : Entity {
        override val type get() = current.type
        override val id get() = current.id
        override val isNew get() = false
        override val isRemoved get() = snapshot.removed
        override fun getProperty(name: String) = snapshot.props[name]
        override fun getLink(name: String): Entity? = snapshot.links[name]?.firstOrNull()
        override fun getLinks(name: String): List<Entity> = snapshot.links[name] ?: emptyList()
        override fun hasChanges(name: String) = current.hasChanges(name)
        override fun setProperty(name: String, value: Comparable<*>?) = readOnly()
        override fun deleteProperty(name: String): Boolean = readOnly()
        override fun setLink(name: String, target: Entity?) = readOnly()
        override fun addLink(name: String, target: Entity) = readOnly()
        override fun deleteLink(name: String, target: Entity): Boolean = readOnly()
        override fun delete() = readOnly()
        private fun readOnly(): Nothing = throw UnsupportedOperationException("The old state of $current is read-only")
    }
}

/** The store of the running host; a start replaces it with a new one. */
object TransientStores {
    @Volatile
    var current = TransientEntityStore()
}
