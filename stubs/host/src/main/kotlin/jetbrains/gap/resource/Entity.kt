// Stand-in for the host's API: REST entities. An entity is either bound to a stored entity or a pojo made from request JSON.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

abstract class Entity {
    /** The values of a pojo by property name; a key is there when the value was provided. */
    val pojoValues = LinkedHashMap<String, Any?>()

    open val isPojo: Boolean get() = true

    /** Whether the request provided the property; a bound entity provides all of them. */
    fun <T> provides(property: KProperty1<T, *>): Boolean = !isPojo || property.name in pojoValues

    open val `$type`: String get() = javaClass.simpleName
}

/** Copies the property from the source when the source provides it. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> apply(target: T, source: Entity, property: KMutableProperty1<T, *>) {
    if (source.provides(property)) (property as KMutableProperty1<T, Any?>).set(target, property.get(source as T))
}

/** Sets the property to what the transform makes of the source, when the source provides it. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity, V> apply(target: T, source: Entity, property: KMutableProperty1<T, V>, transform: (T) -> V) {
    if (source.provides(property)) property.set(target, transform(source as T))
}

@JvmName("applyTo")
fun <T : Entity, V> T.apply(source: Entity, property: KMutableProperty1<T, V>) = apply(this, source, property)
