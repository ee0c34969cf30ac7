// Stand-in for the host's API: transactions and the store container of the host's entity types.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientStores

object LegacyStoreContainer

class QueryCancellingPolicyProvider {
    val queryCancellingPolicy: Any? = null
}

private val provider = QueryCancellingPolicyProvider()

val queryCancellingPolicyProvider: QueryCancellingPolicyProvider?
    @JvmName("queryCancellingPolicyProvider") get() = provider

fun getQueryCancellingPolicyProvider(): QueryCancellingPolicyProvider? = provider

fun <T> transactional(block: () -> T): T = TransientStores.current.transactional(block = block)
