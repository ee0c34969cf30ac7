package jetbrains.youtrack.integration.github.persistence

import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.github.bitBucketStandaloneService
import jetbrains.youtrack.integration.vcs.service.VcsHostingService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

class XdBitbucketStandaloneChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdBitbucketStandaloneChangesProcessor>("BitbucketStandaloneChangesProcessor", LegacyStoreContainer)

    /**
     * Sent as a bearer token.
     */
    var token: String? by xdStringProp()

    /**
     * True for a repository of a project, false for a repository of a user.
     */
    var projectRepo by xdBooleanProp()

    val repoType: String
        get() = if (projectRepo) "projects" else "users"

    /**
     * The project key or user name: the part of the path before the first "/".
     */
    val repoOwner: String
        get() = URLDecoder.decode(path.orEmpty().substringBefore("/"), UTF_8.name())

    /**
     * The repository slug: the part of the path after the first "/".
     */
    val repoSlug: String
        get() = URLDecoder.decode(path.orEmpty().substringAfter("/"), UTF_8.name())

    override fun getCredentials() = CredentialsDto(token)

    override fun hasChangesInCredentials() = hasChanges(XdBitbucketStandaloneChangesProcessor::token)

    /**
     * For example, "projects/PRJ/repos/app/commits/abc123" for project PRJ and repository app.
     */
    override fun getChangeUrl(version: String) = "$repoType/$repoOwner/repos/$repoSlug/commits/$version"

    @Suppress("UNCHECKED_CAST")
    override fun getService() = bitBucketStandaloneService as VcsHostingService<Any, Any>
}
