/*
 * Builds links to commits for an issue using the project's VCS hosting changes processors that the
 * logged-in user can access. hasAccessibleProcessor reports whether any such processor exists.
 * createLink takes the first such processor and throws from first() when there is none, so callers
 * should check hasAccessibleProcessor beforehand.
 */
package jetbrains.youtrack.integration.github.plugin

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.vcs.IssueVcsChangesLinksProvider
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.persistence.getVcsChangesProcessors
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("issueVcsChangesLinksProvider")
class IssueVcsChangesLinksProviderImpl : IssueVcsChangesLinksProvider {

    /**
     * Processors of other kinds are dropped before the access check, so only hosting processors
     * count.
     */
    override fun hasAccessibleProcessor(issue: Entity): Boolean =
        getVcsChangesProcessors(issue.toXd<XdIssue>().project)
            .asSequence()
            .filter { it is XdVcsHostingChangesProcessor }
            .any { it.isAccessible(xdLoggedInUser) }

    override fun createLink(sha1: String, issue: Entity): String =
        getVcsChangesProcessors(issue.toXd<XdIssue>().project)
            .toList()
            .filter { (it as? XdVcsHostingChangesProcessor)?.isAccessible(xdLoggedInUser) == true }
            .first()
            .let { processor ->
                processor as  XdVcsHostingChangesProcessor
                "${processor.server.url}/${processor.getChangeUrl(sha1)}"
            }


}
