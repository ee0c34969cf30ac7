/*
 * Turns stored change-processor entities into typed REST wrappers for the VCS hosting
 * integrations. match accepts any processor that is an XdVcsHostingChangesProcessor. wrap then
 * dispatches on the concrete persistent subtype and wraps the same underlying entity in the
 * matching wrapper class. Callers are expected to check match first, because wrap throws for any
 * subtype it does not list.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.github.rest.bitbucket.BitBucketChangesProcessor
import jetbrains.youtrack.integration.github.rest.bitbucketstandalone.BitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.rest.gitea.GiteaChangesProcessor
import jetbrains.youtrack.integration.github.rest.github.GitHubChangesProcessor
import jetbrains.youtrack.integration.github.rest.gitlab.GitLabChangesProcessor
import jetbrains.youtrack.integration.github.rest.gogs.GogsChangesProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.stereotype.Component

@Component
class VscHostingChangesProcessorAware : ChangesProcessorAware {

    /**
     * The persistent entity is reused as it is; only the wrapper class differs, so the GitHub,
     * GitLab and other branches all read the same stored data.
     */
    override fun wrap(processor: XdVcsChangeProcessor): VcsHostingChangesProcessor {
        // The first matching `is` branch wins, so the order only matters if one listed type
        // extends another.
        return when (processor) {
            is XdBitBucketChangesProcessor -> XodusDatabase.wrap(BitBucketChangesProcessor::class.java, processor.entity)
            is XdGithubChangesProcessor -> XodusDatabase.wrap(GitHubChangesProcessor::class.java, processor.entity)
            is XdGitLabChangesProcessor -> XodusDatabase.wrap(GitLabChangesProcessor::class.java, processor.entity)
            is XdGiteaChangesProcessor -> XodusDatabase.wrap(GiteaChangesProcessor::class.java, processor.entity)
            is XdGogsChangesProcessor -> XodusDatabase.wrap(GogsChangesProcessor::class.java, processor.entity)
            is XdBitbucketStandaloneChangesProcessor -> XodusDatabase.wrap(BitbucketStandaloneChangesProcessor::class.java, processor.entity)
            else -> throw RuntimeException("Unknown vcs hosting changes processor ${processor.entity.toIdString()}")
        }
    }

    /**
     * This check is broader than the subtype list in wrap.
     */
    override fun match(processor: XdVcsChangeProcessor): Boolean {
        return processor is XdVcsHostingChangesProcessor
    }
}
