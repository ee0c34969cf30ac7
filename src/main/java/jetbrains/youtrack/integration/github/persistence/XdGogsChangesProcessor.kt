/*
 * Persists a Gogs repository link as an open, subclassable "GogsChangesProcessor" entity holding
 * one access token. Credentials and credential-change detection come only from that token, and
 * commit URLs come from the inherited path.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.github.gogsService
import jetbrains.youtrack.integration.vcs.service.VcsHostingService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdStringProp

open class XdGogsChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGogsChangesProcessor>("GogsChangesProcessor", LegacyStoreContainer)

    var token: String? by xdStringProp()

    override fun getCredentials() = CredentialsDto(token)

    /**
     * Reports a credential change only when token was modified.
     */
    override fun hasChangesInCredentials() = hasChanges(XdGogsChangesProcessor::token)

    override fun getChangeUrl(version: String) = "$path/commit/$version"

    /**
     * Hands back the shared Gogs service cast to an untyped hosting service.
     */
    override fun getService() = gogsService as VcsHostingService<Any, Any>
}
