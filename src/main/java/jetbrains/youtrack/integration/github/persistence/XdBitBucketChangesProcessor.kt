/*
 * Persists BitBucket changes-processor settings as a Xodus DNQ entity that adds login and password
 * to the base processor. It builds the credentials from those two properties, flags edits to them,
 * forms commit links and supplies the BitBucket service.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.github.getBitBucketService
import jetbrains.youtrack.integration.vcs.service.VcsHostingService

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdStringProp

open class XdBitBucketChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    /**
     * login to the BitBucket service
     */
    var login by xdStringProp()
    var password by xdStringProp()

    /**
     * Uses the two-argument constructor, so the token of the result is always null.
     */
    override fun getCredentials() = CredentialsDto(login, password)
    /**
     * Returns true if either property was modified in the current transaction, so a password-only
     * edit also counts as a credential change.
     */
    override fun hasChangesInCredentials(): Boolean = hasChanges(XdBitBucketChangesProcessor::login) || hasChanges(XdBitBucketChangesProcessor::password)

    override fun getChangeUrl(version: String): String = "$path/commits/$version"

    /**
     * The cast erases BitBucketService's own type arguments so it fits the base class's
     * VcsHostingService<Any, Any> signature, and the compiler does not check it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getService(): VcsHostingService<Any, Any> = getBitBucketService() as VcsHostingService<Any, Any>

    /**
     * The entity is stored under the type name "BitBucketChangesProcessor" in the legacy store.
     */
    companion object : XdNaturalEntityType<XdBitBucketChangesProcessor>("BitBucketChangesProcessor", LegacyStoreContainer)
}
