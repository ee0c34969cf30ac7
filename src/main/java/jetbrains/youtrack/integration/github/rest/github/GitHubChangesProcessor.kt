/*
 * Exposes a GitHub changes processor as a REST entity linked to a GitHubServer, holding an OAuth
 * token and a read-only migrationFailed flag. credentials takes the token from this entity or from
 * an incoming pojo, updateFrom applies base fields before the token, and parseUrl accepts only
 * "owner/name" or "owner/name/tree/branch" forms.
 */
package jetbrains.youtrack.integration.github.rest.github

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.Localization
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.rest.PathAndBranch
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer

import kotlinx.dnq.toXd

open class GitHubChangesProcessor : VcsHostingChangesProcessor() {

  override val server by directed(GitHubServer::class).filter(noopSecurityFilter())

  override val defaultServer = "GithubServer"

  /**
   * Jackson accepts the token on input but leaves it out of serialized output.
   */
  @get:JsonIgnore
  @set:JsonProperty
  var oauthToken by string()

  /**
   * Declared as val, so REST clients can read the flag but have no setter for it; access is
   * filtered by ChangesProcessor.securityFilter.
   */
  val migrationFailed: Boolean by boolean()
    .filter(ChangesProcessor.securityFilter)

  override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto {
    return if (pojo == null) {
      CredentialsDto(this.oauthToken)
    } else {
      // The cast throws ClassCastException if the pojo is another processor subtype.
      CredentialsDto(
        (pojo as GitHubChangesProcessor)
          .getFromPojoOrFind(
            GitHubChangesProcessor::oauthToken,
            true
          )
      )
    }
  }

  override val xdEntity: XdGithubChangesProcessor
    get() = this.entity.toXd()

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    apply(that, GitHubChangesProcessor::oauthToken)
  }

  override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
    val parts = url.split("/")

    return when {
      parts.size == 2 -> {
        PathAndBranch(url) // owner/name
      }
      // Example: "acme/app/tree/dev" gives path "acme/app" and ref "refs/heads/dev"; a branch with
      // a slash such as "tree/feat/x" yields five parts and is rejected.
      parts.size == 4 && parts[2] == "tree" -> {
        PathAndBranch("${parts[0]}/${parts[1]}", "refs/heads/${parts[3]}")
      }
      else -> {
        // Any other shape, such as a bare "acme" or "acme/app/blob/dev", ends up here.
        throw IllegalArgumentException(Localization.invalidRepositoryFormat(url))
      }
    }
  }
}
