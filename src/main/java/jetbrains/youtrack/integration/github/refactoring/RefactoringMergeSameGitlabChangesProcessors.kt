/*
 * Merges GitLab and Bitbucket changes processors that share the same path, project and server. A
 * first transaction groups the processors into lists keyed by that triple. Each list with more
 * than one entry goes to mergeCluster, which keeps one processor, moves the others' changes to it
 * and deletes the others. Merging runs while the current thread is registered with the issue event
 * listener, and markApplied runs last in its own transaction.
 */
package jetbrains.youtrack.integration.github.refactoring

import jetbrains.charisma.event.IEventIssueListener
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired

open class RefactoringMergeSameGitlabChangesProcessors : XdRefactoring() {

    @Autowired
    lateinit var eventIssueListener: IEventIssueListener

    /**
     * Grouping, each merge step and markApplied each open their own transaction on the transient
     * store.
     */
    override fun requireTnx() = false

    override fun apply(meta: XdApplicationMetaData) {


        // Processors with equal getIndex keys land in the same list, and a list of size one has no
        // duplicate.
        val clusters = hashMapOf<Triple<String, XdProject, XdVcsServer>, MutableList<XdVcsHostingChangesProcessor>>()



        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            XdGitLabChangesProcessor.all().asSequence().forEach { changesProcessor ->
                if (clusters[getIndex(changesProcessor)] != null) {
                    log.info("Found duplicates in GITLAB vcsChangesProcessor " + getIndex(changesProcessor))
                    clusters[getIndex(changesProcessor)]?.add(changesProcessor)
                } else {
                    clusters[getIndex(changesProcessor)] = arrayListOf(changesProcessor)
                }
            }

            XdBitBucketChangesProcessor.all().asSequence().forEach { changesProcessor ->
                if (clusters[getIndex(changesProcessor)] != null) {
                    log.info("Found duplicates in BitBucket vcsChangesProcessor " + getIndex(changesProcessor))
                    clusters[getIndex(changesProcessor)]?.add(changesProcessor)
                } else {
                    clusters[getIndex(changesProcessor)] = arrayListOf(changesProcessor)
                }
            }

        }

        try {
            // Paired with removeIgnoreThread in finally, so the registration is undone even if a
            // merge throws.
            eventIssueListener.addIgnoreThread()
            for (p in clusters.values.filter { it.size > 1 }) {
                mergeCluster(p)
            }
        } finally {
            eventIssueListener.removeIgnoreThread()
        }
        // Reached only if every merge finished without throwing.
        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            markApplied()
        }
    }

    private fun mergeCluster(list: MutableList<XdVcsHostingChangesProcessor>) {

        val store = DnqUtils.getTransientStore()
        // keep the processor with the latest change; processors without changes are compared by entity id
        val lastUpdatedProcessor = store.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            // Example: a processor whose newest change is dated this year beats one with no
            // changes and localId 42, whose fallback DateTime(42) is 42 ms after the epoch.
            list.maxBy {
                XdVcsChange.filterByMainProcessor(it).sortedBy(XdVcsChange::date, false).firstOrNull()?.date
                        ?: DateTime(it.entityId.localId)
            }
        }
        // After removal the list holds only the processors to drain and delete.
        list.remove(lastUpdatedProcessor)


        for (p in list) {
            store.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                XdVcsChange.filterByMainProcessor(p).processInBatches("Merging same vcs changesProcessors of type " + lastUpdatedProcessor.entity.type) { change ->
                    change.processors.remove(change.processor)
                    change.processor = lastUpdatedProcessor
                    change.processors.add(lastUpdatedProcessor)
                }
            }
        }

        // Deletion follows reassignment, so the changes that filterByMainProcessor found for these
        // processors already point to the keeper.
        store.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            for (p in list) {
                p.delete()
            }
        }
    }

    fun getIndex(changesProcessor: XdGitLabChangesProcessor): Triple<String, XdProject, XdVcsServer> {
        // The !! throws on a processor with no path, which aborts the grouping transaction.
        return Triple(changesProcessor.path!!, changesProcessor.project, changesProcessor.server)
    }

    fun getIndex(changesProcessor: XdBitBucketChangesProcessor): Triple<String, XdProject, XdVcsServer> {
        return Triple(changesProcessor.path!!, changesProcessor.project, changesProcessor.server)
    }

}
