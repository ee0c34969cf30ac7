/*
 * Connects a project to a GitLab repository. The token is its only credential, and
 * hasChangesInCredentials reports whether that token was edited in the current transaction.
 * getChangeUrl builds a commit path from the repository path and the version, and getService hands
 * back the GitLab service.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.github.gitLabService
import jetbrains.youtrack.integration.vcs.service.VcsHostingService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdStringProp

class XdGitLabChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGitLabChangesProcessor>("GitLabChangesProcessor", LegacyStoreContainer)

    /**
     * Sent as the PRIVATE-TOKEN header.
     */
    var token: String? by xdStringProp()

    override fun getCredentials() = CredentialsDto(token)

    override fun hasChangesInCredentials() = hasChanges(XdGitLabChangesProcessor::token)

    /**
     * For example, path "group/app" and version "abc123" give "group/app/commit/abc123".
     */
    override fun getChangeUrl(version: String) = "$path/commit/$version"

    /**
     * The cast drops the service's type parameters, so this processor returns the same untyped
     * service type as the other processor kinds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getService() = gitLabService as VcsHostingService<Any, Any>
}
