// Stand-in for the host's API: the plug point that turns an id in issue text into a link.
package jetbrains.charisma.wiki

import jetbrains.exodus.entitystore.Entity

interface WikiIssueLinkProvider {
    fun canCreateLink(issue: Entity?, id: String?): Boolean
    fun createLink(issue: Entity?, id: String?): String?
}
