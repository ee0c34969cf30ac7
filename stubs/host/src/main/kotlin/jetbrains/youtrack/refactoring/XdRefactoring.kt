// Stand-in for the host's API: data migrations that the host runs once, at start.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import mu.KLogger
import mu.KotlinLogging

abstract class XdRefactoring {
    protected val log: KLogger = KotlinLogging.logger(javaClass.name)

    open fun getName(): String = javaClass.simpleName

    /** Whether the host runs [apply] inside one transaction. */
    open fun requireTnx() = true

    abstract fun apply(meta: XdApplicationMetaData)

    fun isApplied(meta: XdApplicationMetaData) = javaClass.name in meta.appliedRefactorings.orEmpty().lines()

    fun markApplied() {
        val meta = XdApplicationMetaData.all().first()
        meta.appliedRefactorings = (meta.appliedRefactorings.orEmpty().lines().filter { it.isNotEmpty() } + javaClass.name).joinToString("\n")
    }
}

/** Runs the action on each entity of the query. */
@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> XdQuery<T>.processInBatches(name: String, action: (T) -> Unit) = toList().forEach(action)
