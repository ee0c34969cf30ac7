/*
 * Holds pairs binding persistent server entity types to the REST server classes that wrap them.
 */
package jetbrains.youtrack.integration.github.rest

import kotlinx.dnq.XdEntityType

class VcsHostingServersMappingContainer(val awares: List<Pair<XdEntityType<*>, Class<out VcsHostingServer<*>>>>) {
  constructor(vararg pairs: Pair<XdEntityType<*>, Class<out VcsHostingServer<*>>>) : this(pairs.toList())
}
