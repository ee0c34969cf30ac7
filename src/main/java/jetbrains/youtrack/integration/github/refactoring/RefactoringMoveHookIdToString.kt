/*
 * Rewrites each VCS hosting changes processor's raw `hookId` property from a Long into the typed
 * string `hookId`.
 */
package jetbrains.youtrack.integration.github.refactoring

import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

open class RefactoringMoveHookIdToString() : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdVcsHostingChangesProcessor.all().asSequence().forEach {
            val oldValue = it.entity.getProperty("hookId")
            // The raw property is always deleted, so a value that is not a Long is dropped without
            // being replaced.
            it.entity.deleteProperty("hookId")
            if (oldValue is Long) {
                it.hookId = oldValue.toString()
            }
        }
        markApplied()
    }
}
