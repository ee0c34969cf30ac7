/*
 * Adapts Bitbucket push webhook payloads, a pair of changes and repository, to the generic VCS
 * hosting flow. The branch comes from the new ref name and the repository path from the repository
 * full name. Commits are stamped with that branch before they are converted to DTOs. When the
 * webhook marks its commit list as truncated, a background job loads the missing range through the
 * REST client and processes it in a transaction. Commit authors are matched to users by an e-mail
 * pulled from the raw author string.
 */
package jetbrains.youtrack.integration.vcs.service

import java.util.regex.Pattern

import jetbrains.charisma.persistence.customfields.getUserActionJobContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.getQueryCancellingPolicyProvider
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.dtos.BitBucketChangeDTO
import jetbrains.youtrack.integration.vcs.rest.bitbucket.BitBucket20Changes
import jetbrains.youtrack.integration.vcs.rest.bitbucket.BitBucket20Commit
import jetbrains.youtrack.integration.vcs.rest.bitbucket.BitBucket20Repository
import jetbrains.youtrack.integration.vcs.rest.bitbucket.BitBucketRest

import kotlin.Pair

import org.springframework.stereotype.Service

@Service("bitBucketService")
class BitBucketService :
        VcsHostingService<Pair<BitBucket20Changes, BitBucket20Repository>, BitBucket20Commit>() {
    override val integrationType: String = "BitBucket"

    override fun getBranch(payload: Pair<BitBucket20Changes, BitBucket20Repository>): String {
        // When the change carries no new ref, "master" is used as the branch.
        return payload.first.new?.name ?: "master"
    }

    override fun getRepositoryPath(payload: Pair<BitBucket20Changes, BitBucket20Repository>, processor: XdVcsChangeProcessor): String? {
        return payload.second.fullName
    }

    /**
     * apply returns the payload's own commit list after setting the branch on each element, so the
     * payload is changed in place.
     */
    override fun getCommits(payload: Pair<BitBucket20Changes, BitBucket20Repository>) = payload.first.commits.apply {
        val branch = getBranch(payload)
        forEach { it.branch = branch }
    }

    override fun processTruncatedPayload(processor: XdVcsChangeProcessor, payload: Pair<BitBucket20Changes, BitBucket20Repository>, branch: String) {
        // This cast throws ClassCastException for any other processor type, and after it the
        // processor is smart-cast for the rest of the method.
        processor as XdBitBucketChangesProcessor
        if (payload.first.truncated) {
            logger.info("Webhook commits were truncated, starting job to load them")
            // The range to load runs from the old ref to the last commit the webhook did include,
            // on the given branch.
            getUserActionJobContainer().getOrCreateJob({
                // the REST client is built inside a transaction, the commits are fetched outside of it
                val commits = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = getQueryCancellingPolicyProvider()?.queryCancellingPolicy) {
                    getRest(processor)
                }.getCommitsRange(processor, payload.first.old,
                        payload.first.commits.last(), branch)
                logger.info("Loaded ${commits.size} commits that were truncated")

                DnqUtils.getTransientStore().transactional(queryCancellingPolicy = getQueryCancellingPolicyProvider()?.queryCancellingPolicy) {
                    // Each loaded commit gets the branch before conversion, and mapNotNull drops
                    // commits for which toDto returns null.
                    val processed = commits.mapNotNull {
                        it.branch = branch
                        toDto(processor, it, true) }
                    process(processor, processed.asSequence())
                }
            }, "Loading truncated comments for push ${payload.first.new!!.target!!.hash}", processor.entity)
        }
    }

    override fun createDto(commit: BitBucket20Commit, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO = BitBucketChangeDTO(
            null,
            user = userResolution.user,
            rawUserName = userResolution.vcsUser,
            noUserFoundReason = userResolution.noUserReason,
            bbCommit = commit,
            processor = processor
    )

    override fun getVersion(commit: BitBucket20Commit): String = commit.hash

    /**
     * Rebuilds a DTO from a stored change, with the id taken from the stored version, which
     * getVersion fills with the commit hash.
     */
    override fun toDto(change: XdVcsChange) = BitBucketChangeDTO().apply {
        tweakChangeDto(change, this)
        id = change.version
    }

    /**
     * Resolves the user by the e-mail found in the raw author string of the commit,
     * falling back to the Bitbucket nickname or the raw author when there is no e-mail.
     */
    override fun resolveUser(processor: XdVcsChangeProcessor, commit: BitBucket20Commit): UserResolution {
        val nickname = commit.author.user?.nickname

        val raw = commit.author.raw
        // With no raw author there is nothing to search for an e-mail, so only the nickname is
        // kept.
        if (raw.isEmpty()) {
            return UserResolution(user = null, vcsUser = nickname, noUserReason = XdNoUserReason.BITBUCKET_NO_USER_INFO_PROVIDED)
        }

        val email = extractEmail(raw)

        if (email == null || email.isEmpty()) {
            return UserResolution(user = null, vcsUser = nickname ?: raw, noUserReason = XdNoUserReason.BITBUCKET_NO_RAW_EMAIL)
        }

        // Delegates to the shared lookup, passing the reasons to record when no user is found,
        // when the match is not unique, and when the user is not in the committers group.
        return resolveUser(
                processor, nickname, email,
                XdNoUserReason.BITBUCKET_NO_USER_FOUND_IN_YOUTRACK,
                XdNoUserReason.BITBUCKET_USER_NOT_UNIQUE,
                XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP
        )
    }

    /**
     * A new client is built on each call from the processor's server URL and SSL key.
     */
    override fun getRest(changesProcessor: XdVcsChangeProcessor) = BitBucketRest(changesProcessor.server.url, changesProcessor.server.sslKey)

    override fun matchesBranchSpec(processor: XdVcsChangeProcessor, branchName: String): String? {
        // For example, "main" is checked as given first, then as "refs/heads/main" only if the
        // first check returns null.
        var result = super.matchesBranchSpec(processor, branchName)

        if (result == null) {
            result = super.matchesBranchSpec(processor, "refs/heads/$branchName")
        }

        return result
    }

    companion object {
        /**
         * Case-insensitive. It takes a local part of the listed characters, then domain labels
         * that start and end with a letter or digit.
         */
        private val EMAIL_PATTERN = Pattern.compile("(([a-z0-9!#$%&'*+/=?^_`{|}~.-]+)@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*)", Pattern.CASE_INSENSITIVE)
    }

    private fun extractEmail(rawAuthor: String): String? {
        val matcher = EMAIL_PATTERN.matcher(rawAuthor)
        // find takes the first match anywhere in the string, and group() returns the whole match.
        return if (matcher.find()) matcher.group() else null
    }
}
