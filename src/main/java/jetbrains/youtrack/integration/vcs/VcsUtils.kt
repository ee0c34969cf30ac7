package jetbrains.youtrack.integration.vcs

import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Parses the date with the pattern into milliseconds since the epoch.
 */
@JvmName("parseDatetime")
fun String.toDatetime(pattern: String): Long = SimpleDateFormat(pattern).parse(this).time

/**
 * Tries the formats in turn; the error of the last one is thrown when none fits.
 */
fun String.toDatetime(vararg formats: SimpleDateFormat): Long {
    var error: ParseException? = null
    for (format in formats) {
        try {
            return format.parse(this).time
        } catch (e: ParseException) {
            error = e
        }
    }
    throw error ?: ParseException("No date format for $this", 0)
}

fun toDatetime(date: String, pattern: String): Long = date.toDatetime(pattern)

object VcsUtils {
    @JvmStatic
    fun toDatetime(date: String, pattern: String): Long = date.toDatetime(pattern)
}
