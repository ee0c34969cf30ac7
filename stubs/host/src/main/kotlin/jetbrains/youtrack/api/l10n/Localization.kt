// Stand-in for the host's API: message keys. The host keeps no message texts here: a message is its key followed by its arguments.
package jetbrains.youtrack.api.l10n

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty0

interface LocalizationMessagesContainer

class Localizer {
    fun localizedMsg(key: String, vararg args: Any?): String {
        val values = args.flatMap { if (it is Array<*>) it.toList() else listOf(it) }
        // No message text is looked up: key "k" with arguments 1 and arrayOf(2, 3) gives "k: 1, 2,
        // 3", and with no arguments just "k".
        return if (values.isEmpty()) key else "$key: ${values.joinToString(", ")}"
    }
}

val localizer = Localizer()

abstract class LocalizedMessage(val key: String)

class Message0(key: String) : LocalizedMessage(key), () -> String {
    override fun invoke() = localizer.localizedMsg(key)
}

class Message1(key: String) : LocalizedMessage(key), (Any?) -> String {
    override fun invoke(a: Any?) = localizer.localizedMsg(key, a)
}

class Message2(key: String) : LocalizedMessage(key), (Any?, Any?) -> String {
    override fun invoke(a: Any?, b: Any?) = localizer.localizedMsg(key, a, b)
}

fun localize0(key: String) = ReadOnlyProperty<Any?, Message0> { _, _ -> Message0(key) }
fun localize1(key: String) = ReadOnlyProperty<Any?, Message1> { _, _ -> Message1(key) }
fun localize2(key: String) = ReadOnlyProperty<Any?, Message2> { _, _ -> Message2(key) }
fun localizeInServer1(key: String) = localize1(key)

fun LocalizationMessagesContainer.getId0(message: KProperty0<Message0>) = message.get().key
fun LocalizationMessagesContainer.getId2(message: KProperty0<Message2>) = message.get().key
