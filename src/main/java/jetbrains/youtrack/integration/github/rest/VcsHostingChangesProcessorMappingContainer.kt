/*
 * Holds the ordered list of entity type to changes processor class pairs. The vararg constructor
 * copies pairs passed inline into that list.
 */
package jetbrains.youtrack.integration.github.rest

import kotlin.collections.toList
import kotlinx.dnq.XdEntityType

class VcsHostingChangesProcessorMappingContainer(
    val awares: List<Pair<XdEntityType<*>, Class<out VcsHostingChangesProcessor>>>
) {
    constructor(vararg pairs: Pair<XdEntityType<*>, Class<out VcsHostingChangesProcessor>>) : this(pairs.toList())
}
