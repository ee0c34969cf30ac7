// Stand-in for the host's API: the plug point that makes commit links in issues.
package jetbrains.youtrack.api.vcs

import jetbrains.exodus.entitystore.Entity

interface IssueVcsChangesLinksProvider {
    fun hasAccessibleProcessor(issue: Entity): Boolean
    fun createLink(sha1: String, issue: Entity): String
}
