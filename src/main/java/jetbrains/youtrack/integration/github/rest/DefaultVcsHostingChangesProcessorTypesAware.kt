/*
 * Spring configuration that publishes one bean pairing each persisted changes processor entity
 * type with the REST-side processor class for that hosting kind. Six kinds are covered: GitLab,
 * GitHub, Bitbucket cloud, Gitea, Gogs and Bitbucket standalone. The container stores the pairs as
 * a list in the order they are written here. Adding a hosting kind means adding its entity type
 * and class pair to this call.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.github.rest.bitbucket.BitBucketChangesProcessor
import jetbrains.youtrack.integration.github.rest.bitbucketstandalone.BitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.rest.gitea.GiteaChangesProcessor
import jetbrains.youtrack.integration.github.rest.github.GitHubChangesProcessor
import jetbrains.youtrack.integration.github.rest.gitlab.GitLabChangesProcessor
import jetbrains.youtrack.integration.github.rest.gogs.GogsChangesProcessor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Kotlin classes are final by default, so the class and the bean method are `open` to let Spring
 * proxy the configuration.
 */
@Configuration
open class DefaultVcsHostingChangesProcessorTypesAware {

    /**
     * Uses the vararg constructor of the container, which copies the pairs into its list.
     */
    @Bean
    open fun defaultVcsHostingChangesProcessorContainer() : VcsHostingChangesProcessorMappingContainer =
        VcsHostingChangesProcessorMappingContainer(
            XdGitLabChangesProcessor to GitLabChangesProcessor::class.java,
            XdGithubChangesProcessor to GitHubChangesProcessor::class.java,
            XdBitBucketChangesProcessor to BitBucketChangesProcessor::class.java,
            XdGiteaChangesProcessor to GiteaChangesProcessor::class.java,
            XdGogsChangesProcessor to GogsChangesProcessor::class.java,
            XdBitbucketStandaloneChangesProcessor to BitbucketStandaloneChangesProcessor::class.java,
        )

}
