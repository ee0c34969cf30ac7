// Stand-in for the host's API: a query condition on the entity a link points to.
package jetbrains.exodus.query

import kotlinx.dnq.query.XdSearchingNode

@Suppress("UNUSED_PARAMETER")
class LinksEqualDecorator(linkName: String, linkCondition: XdSearchingNode, linkEntityType: String) :
    XdSearchingNode({ entity -> entity.getLinks(linkName).any { linkCondition.matches(it) } })
