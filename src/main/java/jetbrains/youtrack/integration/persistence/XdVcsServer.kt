package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.ssl.XdStorageEntry

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp

/**
 * A server that changes processors take their changes from.
 */
abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsServer>("VcsServer", LegacyStoreContainer)

    var url by xdRequiredStringProp()

    var enabled by xdBooleanProp()

    /**
     * The stored flag only; a service may still be switched off by its system property.
     */
    val isEnabled: Boolean
        get() = enabled

    /**
     * Client key for the SSL connection to the server; null uses the default context.
     */
    var sslKey by xdLink0_1(XdStorageEntry)
}
