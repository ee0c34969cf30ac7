// Stand-in for the host's API: property and link delegates of the typed entity layer.
package kotlinx.dnq

import kotlinx.dnq.query.XdMutableQuery
import org.joda.time.DateTime
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdProperty<T>(private val dbName: String?, private val read: (Comparable<*>?) -> T) : ReadWriteProperty<XdEntity, T> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T = read(thisRef.entity.getProperty(dbName ?: property.name))
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) =
        thisRef.entity.setProperty(dbName ?: property.name, value as Comparable<*>?)
}

fun xdStringProp(dbName: String? = null) = XdProperty(dbName) { it as String? }
fun xdBooleanProp(dbName: String? = null) = XdProperty(dbName) { it as Boolean? ?: false }
fun xdLongProp(dbName: String? = null) = XdProperty(dbName) { it as Long? ?: 0L }
/** A date stored in an older shape (a seed) is its epoch milliseconds. */
fun xdDateTimeProp(dbName: String? = null) = XdProperty(dbName) { (it as? Long)?.let(::DateTime) ?: it as DateTime? }

class XdLink<T : XdEntity, V : T?>(private val type: XdEntityType<T>, private val dbName: String?, private val required: Boolean) : ReadWriteProperty<XdEntity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V {
        val target = thisRef.entity.getLink(dbName ?: property.name)
        if (target == null && required) throw IllegalStateException("Required link ${property.name} of $thisRef is not set")
        return target?.toXd<T>() as V
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) =
        thisRef.entity.setLink(dbName ?: property.name, value?.entity)
}

fun <T : XdEntity> xdLink0_1(type: XdEntityType<T>, dbName: String? = null) = XdLink<T, T?>(type, dbName, false)
fun <T : XdEntity> xdLink1(type: XdEntityType<T>, dbName: String? = null) = XdLink<T, T>(type, dbName, true)

class XdManyLink<T : XdEntity>(private val type: XdEntityType<T>, private val dbName: String?) : ReadOnlyProperty<XdEntity, XdMutableQuery<T>> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = XdMutableQuery(type, thisRef.entity, dbName ?: property.name)
}

fun <T : XdEntity> xdLink0_N(type: XdEntityType<T>, dbName: String? = null) = XdManyLink(type, dbName)

/**
 * In this stub an unset value reads as an empty string and nothing is checked at commit, unlike
 * Xodus-DNQ, which rejects a required property left unset when the transaction is flushed.
 */
fun xdRequiredStringProp(dbName: String? = null) = XdProperty(dbName) { it as String? ?: "" }
