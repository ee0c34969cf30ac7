// Stand-in for the host's API: stored SSL keys and trust; without a stored key the JDK's defaults apply.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry", LegacyStoreContainer)

    var name by xdStringProp()
}

/** Trusted certificates of the host: the JDK's default trust store here. */
class TrustStorage(val keyStore: KeyStore?)

fun TrustStorage.trustManagersOf(): List<TrustManager> =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers.toList()

fun createSSLContext(sslKey: XdStorageEntry?): SSLContext {
    if (sslKey != null) throw UnsupportedOperationException("Client SSL keys are not kept by this host")
    return SSLContext.getDefault()
}

@JvmName("createSSLContextOf")
fun XdStorageEntry?.createSSLContext(): SSLContext = createSSLContext(this)

/** The REST entity of a stored SSL key. */
open class StorageEntry : jetbrains.youtrack.gaprest.db.DatabaseEntity() {
    var name by jetbrains.gap.resource.metadata.string()
}
