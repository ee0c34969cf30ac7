// Stand-in for the host's API: queries of the typed entity layer, evaluated in memory.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<out T>
    fun iterate(): Sequence<T>
}

class XdQueryImpl<T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> Sequence<T>) : XdQuery<T> {
    override fun iterate() = source()
}

/** The entities of a to-many link; adding and removing change the link. */
class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>, private val owner: Entity, private val link: String) : XdQuery<T> {
    override fun iterate() = owner.getLinks(link).asSequence().filter { !it.isRemoved }.map { it.toXd<T>() }
    fun add(value: T) = owner.addLink(link, value.entity)
    fun remove(value: T) = owner.deleteLink(link, value.entity)
}

/** A condition on a stored entity. */
open class XdSearchingNode(val matches: (Entity) -> Boolean)

/** The receiver of `filter` conditions, which are evaluated on each entity in turn. */
object FilteringContext {
    infix fun <V> V?.eq(value: V?) = XdSearchingNode { this == value }
}

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, V> KProperty1<R, V>.eq(value: V?) = XdSearchingNode { get(XdModel.toXd(it) as R) == value }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = iterate()
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = iterate().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = iterate().toList()
fun <T : XdEntity> XdQuery<T>.first(): T = iterate().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = iterate().firstOrNull()
fun <T : XdEntity> XdQuery<T>.size(): Int = iterate().count()
fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = iterate().none()
fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = iterate().any()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: XdEntity?): Boolean = iterate().any { it == entity }

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdQuery<T>.derive(source: () -> Sequence<T>): XdQuery<T> = XdQueryImpl(entityType as XdEntityType<T>, source)

/**
 * This stub runs the clause on each entity in turn, so any Kotlin logic in it takes effect.
 * Xodus-DNQ instead runs the clause once to build a store query, so only its search operators such
 * as eq count there.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
    derive { iterate().filter { FilteringContext.clause(it).matches(it.entity) } }

fun <T : XdEntity> XdQuery<T>.query(node: XdSearchingNode): XdQuery<T> = derive { iterate().filter { node.matches(it.entity) } }
fun <T : XdEntity> XdEntityType<T>.query(node: XdSearchingNode): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> = derive {
    val other = that.toList().toSet()
    iterate().filter { it in other }
}

fun <T : XdEntity, V : Comparable<*>?> XdQuery<T>.sortedBy(property: KProperty1<T, V>, asc: Boolean = true): XdQuery<T> = derive {
    val comparator = compareBy<T> { property.get(it) }
    iterate().sortedWith(if (asc) comparator else comparator.reversed())
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) = elements.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }
