package jetbrains.youtrack.integration.github

import jetbrains.youtrack.integration.github.rest.VcsHostingServersTypeMapping
import jetbrains.youtrack.integration.vcs.service.BitBucketService
import jetbrains.youtrack.integration.vcs.service.BitBucketStandaloneService
import jetbrains.youtrack.integration.vcs.service.GitHubService
import jetbrains.youtrack.integration.vcs.service.GitLabService
import jetbrains.youtrack.integration.vcs.service.GiteaService
import jetbrains.youtrack.integration.vcs.service.GogsService

/**
 * Property forms of the lookups in Beans.kt, kept in their own file so that their getters do not
 * clash with those functions.
 */
val gitHubService: GitHubService get() = getGitHubService()
val gitLabService: GitLabService get() = getGitLabService()
val bitBucketService: BitBucketService get() = getBitBucketService()
val bitBucketStandaloneService: BitBucketStandaloneService get() = getBitBucketStandaloneService()
val gogsService: GogsService get() = getGogsService()
val giteaService: GiteaService get() = getGiteaService()

val vcsHostingServersTypeMapping: VcsHostingServersTypeMapping get() = getVcsHostingServersTypeMapping()
