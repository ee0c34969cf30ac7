/*
 * Spring configuration that publishes one bean pairing each persisted VCS hosting server entity
 * type with its REST-side server class, for the same six hosting kinds as the changes processor
 * mapping. The pairs are kept as a list in the order written.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.youtrack.integration.github.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.github.persistence.XdBitBucketStandaloneServer
import jetbrains.youtrack.integration.github.persistence.XdGitHubServer
import jetbrains.youtrack.integration.github.persistence.XdGitLabServer
import jetbrains.youtrack.integration.github.persistence.XdGiteaServer
import jetbrains.youtrack.integration.github.persistence.XdGogsServer
import jetbrains.youtrack.integration.github.rest.bitbucket.BitBucketServer
import jetbrains.youtrack.integration.github.rest.bitbucketstandalone.BitbucketStandaloneServer
import jetbrains.youtrack.integration.github.rest.gitea.GiteaServer
import jetbrains.youtrack.integration.github.rest.github.GitHubServer
import jetbrains.youtrack.integration.github.rest.gitlab.GitLabServer
import jetbrains.youtrack.integration.github.rest.gogs.GogsServer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class DefaultVcsHostingServerTypesAware {

    /**
     * `XdBitBucketCloudServer` maps to `BitBucketServer`, and `XdBitBucketStandaloneServer` maps
     * to `BitbucketStandaloneServer`, so cloud and standalone stay separate.
     */
    @Bean
    open fun defaultVcsHostingServerContainer() : VcsHostingServersMappingContainer =
        VcsHostingServersMappingContainer(
            XdGitLabServer to GitLabServer::class.java,
            XdGitHubServer to GitHubServer::class.java,
            XdBitBucketCloudServer to BitBucketServer::class.java,
            XdGogsServer to GogsServer::class.java,
            XdGiteaServer to GiteaServer::class.java,
            XdBitBucketStandaloneServer to BitbucketStandaloneServer::class.java,
        )

}
