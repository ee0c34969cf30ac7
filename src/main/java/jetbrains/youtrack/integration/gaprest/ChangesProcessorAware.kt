package jetbrains.youtrack.integration.gaprest

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

/**
 * Gives the REST entity of the stored processors it matches.
 */
interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor

    fun match(processor: XdVcsChangeProcessor): Boolean
}
