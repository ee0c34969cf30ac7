/*
 * Exposes top-level accessors that fetch the VCS hosting services and the two type-mapping beans
 * from ServiceLocator by bean name, then cast the result to the expected type. Callers get the
 * bean at the moment of the call instead of holding an injected reference. Each name string has to
 * match the name under which the bean is registered. If the bean under that name has a different
 * type, the cast throws ClassCastException at the call site.
 */
package jetbrains.youtrack.integration.github

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.github.rest.VcsHostingProcessorsTypeMapping
import jetbrains.youtrack.integration.github.rest.VcsHostingServersTypeMapping
import jetbrains.youtrack.integration.vcs.service.BitBucketService
import jetbrains.youtrack.integration.vcs.service.BitBucketStandaloneService
import jetbrains.youtrack.integration.vcs.service.GitHubService
import jetbrains.youtrack.integration.vcs.service.GitLabService
import jetbrains.youtrack.integration.vcs.service.GiteaService
import jetbrains.youtrack.integration.vcs.service.GogsService

/**
 * The bean name and the cast type are tied together by hand, so renaming a bean means editing the
 * string here as well.
 */
fun getGitHubService(): GitHubService = ServiceLocator.getBean("gitHubService") as GitHubService
fun getGitLabService(): GitLabService = ServiceLocator.getBean("gitLabService") as GitLabService
fun getBitBucketService(): BitBucketService = ServiceLocator.getBean("bitBucketService") as BitBucketService
fun getBitBucketStandaloneService(): BitBucketStandaloneService = ServiceLocator.getBean("bitBucketStandaloneService") as BitBucketStandaloneService
fun getGogsService(): GogsService = ServiceLocator.getBean("gogsService") as GogsService
fun getGiteaService(): GiteaService = ServiceLocator.getBean("giteaService") as GiteaService

/**
 * The server-type and processor-type mappings are fetched the same way as the services, by name
 * and then cast.
 */
fun getVcsHostingServersTypeMapping(): VcsHostingServersTypeMapping = ServiceLocator.getBean("vcsHostingServersTypeMapping") as VcsHostingServersTypeMapping
fun getVcsHostingProcessorsTypeMapping(): VcsHostingProcessorsTypeMapping = ServiceLocator.getBean("vcsHostingProcessorsTypeMapping") as VcsHostingProcessorsTypeMapping
