// Stand-in for the host's API: the log of the host's refactorings.
package jetbrains.charisma.refactoring

import mu.KotlinLogging

object Refactoring {
    val log = KotlinLogging.logger("jetbrains.charisma.refactoring.Refactoring")
}
