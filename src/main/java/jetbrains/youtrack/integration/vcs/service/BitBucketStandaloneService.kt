/*
 * Adapts Bitbucket Server push webhooks to the shared VcsHostingService flow. Branch and
 * repository path come straight from the push payload, but getCommits yields nothing, so commit
 * data is loaded over REST in processTruncatedPayload as a user action job. That job pages through
 * the pushed commit range, turns each commit into a change DTO tagged with the branch, and passes
 * the list to process inside a transient-store transaction. Users are resolved from an email found
 * by regex in the commit author's email field, then handed to the shared resolver.
 */
package jetbrains.youtrack.integration.vcs.service

import java.util.regex.Pattern

import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.dtos.BitbucketStandaloneChangeDTO
import jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone.BitBucketStandalonePage
import jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone.BitbucketStandaloneCommit
import jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone.BitbucketStandalonePushPayload
import jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone.BitbucketStandaloneRest

import org.springframework.stereotype.Service

@Service("bitBucketStandaloneService")
class BitBucketStandaloneService : VcsHostingService<BitbucketStandalonePushPayload, BitbucketStandaloneCommit>() {
    override val integrationType: String
        get() = "BitBucketStandaloneServer"

    override fun getBranch(payload: BitbucketStandalonePushPayload): String {
        // Uses the first change's refId; first() throws NoSuchElementException when changes is
        // empty.
        return payload.changes.first().refId
    }

    override fun getRepositoryPath(payload: BitbucketStandalonePushPayload, processor: XdVcsChangeProcessor): String {
        // A leading "~" on the project key is dropped, so key "~USER" with slug "repo" gives
        // "USER/repo".
        return payload.repository.project.key.removePrefix("~") + '/' + payload.repository.slug
    }

    /**
     * Always empty: the payload's commits are never read here, and the job in
     * processTruncatedPayload loads them over REST.
     */
    override fun getCommits(payload: BitbucketStandalonePushPayload): List<out BitbucketStandaloneCommit> = listOf()

    override fun createDto(commit: BitbucketStandaloneCommit, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO {
        return BitbucketStandaloneChangeDTO(null, userResolution.user, userResolution.noUserReason, commit, processor, null)
    }

    override fun processTruncatedPayload(processor: XdVcsChangeProcessor, payload: BitbucketStandalonePushPayload, branch: String) {
        // Smart cast that throws ClassCastException for any other processor type, before a job is
        // created.
        processor as XdBitbucketStandaloneChangesProcessor
        AbstractVcsService.logger.info("Getting bitbucket server's commits data in separate job")
        userActionJobContainer.getOrCreateJob(Runnable {
            // getRest reads the processor's server url and sslKey, so on the job's thread it runs
            // inside its own transaction.
            val rest = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                getRest(processor)
            }
            // A ref of type "ADD" has no earlier hash, so since stays null and the range is
            // unbounded at the start; otherwise it begins at the first change's fromHash and ends
            // at the last change's toHash.
            val since = if (payload.changes.first().type == "ADD") null else payload.changes.first().fromHash
            val until = payload.changes.last().toHash
            var commitPage: BitBucketStandalonePage<BitbucketStandaloneCommit> = rest.getCommits(since, until)
            AbstractVcsService.logger.info("Loaded " + commitPage.size + " from bitbucket server from " + since + " to " + until + ". " + (if (commitPage.lastPage) "All" else "Has more pages..."))
            // Pages are chained onto one sequence, so commits from every loaded page end up in a
            // single stream.
            var commits = sequenceOf<BitbucketStandaloneCommit>() + commitPage.values
            // Follow the following pages, at most 30 extra requests
            var requestCount = 0
            // One initial request plus at most 30 more, so no more than 31 pages are read per
            // push.
            while (!commitPage.lastPage && requestCount < 30) {
                // Stops on an empty page or a missing next start even when lastPage is false, so
                // the loop cannot keep requesting the same page.
                if (commitPage.values.isEmpty() || commitPage.nextPageStart == null) {
                    break
                }
                requestCount++
                commitPage = rest.getCommits(since, until, commitPage.nextPageStart!!)
                AbstractVcsService.logger.info("Loaded " + commitPage.size + " from bitbucket server from " + since + " to " + until + ". From page " + requestCount)
                commits += commitPage.values
            }
            // toDto may return null for a commit; such commits are filtered out, and every
            // remaining DTO gets the pushed branch before processing.
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                process(processor, commits.map { commit ->
                    toDto(processor, commit, true)?.also { commitDto -> commitDto.branch = branch }
                }.filterNotNull())
            }
        }, "Loading comments for bitbucket server " + payload.repository.project.key + '/' + payload.repository.slug, processor.entity)
    }

    /**
     * The commit id serves as the stored version, which toDto(change) copies back into the DTO's
     * id.
     */
    override fun getVersion(commit: BitbucketStandaloneCommit): String {
        return commit.id
    }

    /**
     * Rebuilds a DTO from a stored change: tweakChangeDto fills the shared fields, then id is set
     * from the saved version.
     */
    override fun toDto(change: XdVcsChange): BitbucketStandaloneChangeDTO {
        return BitbucketStandaloneChangeDTO().apply {
            tweakChangeDto(change, this)
            id = change.version
        }
    }

    override fun resolveUser(processor: XdVcsChangeProcessor, commit: BitbucketStandaloneCommit): UserResolution {
        val author = commit.author.name
        // A null email field, or one with no match for EMAIL_PATTERN, yields
        // BITBUCKET_NO_RAW_EMAIL while the author name is kept.
        val fromEmail = commit.author.email?.let { extractEmail(it) }
        if (fromEmail.isNullOrEmpty()) {
            return UserResolution(null, author, XdNoUserReason.BITBUCKET_NO_RAW_EMAIL)
        }
        return resolveUser(processor, author, fromEmail, XdNoUserReason.BITBUCKET_SERVER_NO_USER_FOUND_IN_YOUTRACK, XdNoUserReason.BITBUCKET_SERVER_USER_NOT_UNIQUE, XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP)
    }

    override fun getRest(changesProcessor: XdVcsChangeProcessor): BitbucketStandaloneRest {
        return BitbucketStandaloneRest(changesProcessor.server.url, changesProcessor.server.sslKey, changesProcessor as XdBitbucketStandaloneChangesProcessor)
    }

    private fun extractEmail(rawAuthor: String): String? {
        val matcher = EMAIL_PATTERN.matcher(rawAuthor)
        return if (matcher.find()) matcher.group() else null
    }


    companion object {

        /**
         * Case-insensitive; the domain needs at least one label, and no label may start or end
         * with a hyphen.
         */
        private val EMAIL_PATTERN = Pattern.compile("(([a-z0-9!#\$%&'*+/=?^_`{|}~.-]+)@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*)", Pattern.CASE_INSENSITIVE)
    }

}
