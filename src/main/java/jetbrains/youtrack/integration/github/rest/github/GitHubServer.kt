/*
 * Binds a GitHub server entity to its processor types and reports whether its URL is the
 * predefined one, converting the underlying entity with toXd.
 */
package jetbrains.youtrack.integration.github.rest.github

import jetbrains.youtrack.integration.github.persistence.XdGitHubServer
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer

import kotlinx.dnq.toXd

open class GitHubServer : VcsHostingServer<GitHubChangesProcessor>() {
  final override fun changesProcessorType() = XdGithubChangesProcessor

  /**
   * removeSuffix strips one trailing slash, so URL plus "/" still matches but URL plus "//" does
   * not.
   */
  override val isPredefined
    get() = url?.removeSuffix("/") == XdGitHubServer.URL

  fun changesProcessorClass() = GitHubChangesProcessor::class

  override val xdEntity: XdGitHubServer
    get() = entity.toXd()
}
