/*
 * Persists a GitHub repository link as a "GithubRepo" entity in the legacy store, holding its
 * OAuth token and a migration-failure flag. The base processor gets commit URLs, credentials,
 * credential-change detection and the shared GitHub service from the overrides below.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.github.gitHubService
import jetbrains.youtrack.integration.vcs.service.VcsHostingService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdGithubChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGithubChangesProcessor>("GithubRepo", LegacyStoreContainer)

    var oauthToken: String? by xdStringProp()
    var migrationFailed by xdBooleanProp()

    /**
     * Appends the version to the inherited path, so path p and version abc123 give
     * p/commit/abc123.
     */
    override fun getChangeUrl(version: String) = "$path/commit/$version"

    override fun getCredentials() = CredentialsDto(oauthToken)

    /**
     * Only an edit to oauthToken counts as a credential change; migrationFailed edits do not.
     */
    override fun hasChangesInCredentials() = hasChanges(XdGithubChangesProcessor::oauthToken)
    override fun getService() = gitHubService as VcsHostingService<Any, Any>
}
