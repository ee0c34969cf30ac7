/*
 * Query filter for XdBitBucketChangesProcessor lookups that keeps only processors whose enabled
 * property is true, built inside the supplied filtering context.
 */
package jetbrains.youtrack.integration.github.refactoring

import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

internal object EnabledBitBucketProcessorFilter : (FilteringContext, XdBitBucketChangesProcessor) -> XdSearchingNode {

    override fun invoke(context: FilteringContext, processor: XdBitBucketChangesProcessor) =
        with(context) { processor.enabled eq true }
}
