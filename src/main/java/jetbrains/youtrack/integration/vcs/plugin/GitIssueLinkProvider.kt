/*
 * Lets wiki text link an issue to version control changes, handing both the access check and the
 * building of the link to the issueVcsChangesLinksProvider bean.
 */
package jetbrains.youtrack.integration.vcs.plugin

import jetbrains.charisma.wiki.WikiIssueLinkProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.vcs.IssueVcsChangesLinksProvider

class GitIssueLinkProvider : WikiIssueLinkProvider {

    /**
     * Looked up by bean name on each call, not cached.
     */
    private fun getIssueVcsChangesLinksProvider() : IssueVcsChangesLinksProvider = ServiceLocator.getBean("issueVcsChangesLinksProvider") as IssueVcsChangesLinksProvider

    override fun canCreateLink(issue: Entity?, id: String?) = issue != null && getIssueVcsChangesLinksProvider().hasAccessibleProcessor(issue)

    /**
     * Returns id unchanged when either issue or id is null.
     */
    override fun createLink(issue: Entity?, id: String?) = if (issue != null && id != null) getIssueVcsChangesLinksProvider().createLink(id, issue) else id
}
