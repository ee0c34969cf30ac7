/*
 * Exposes a Gitea changes processor as a REST entity linked to a GiteaServer, holding an access
 * token and turning a repository URL into a path and optional branch. credentials builds a
 * CredentialsDto from either this entity's own token or an incoming pojo, updateFrom copies the
 * base fields before the token, and parseUrl splits the URL at its first "/src/" segment.
 */
package jetbrains.youtrack.integration.github.rest.gitea

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.github.rest.PathAndBranch
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer

import kotlinx.dnq.toXd

open class GiteaChangesProcessor : VcsHostingChangesProcessor() {

  override val server by directed(GiteaServer::class).filter(noopSecurityFilter())

  override val defaultServer = "GiteaServer"

  /**
   * Jackson reads the token from incoming JSON but never writes it out, so responses do not carry
   * it.
   */
  @get:JsonIgnore
  @set:JsonProperty
  var token by string()

  override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto {
    return if (pojo == null) {
      CredentialsDto(this.token)
    } else {
      // The cast assumes the pojo is a GiteaChangesProcessor; any other subtype throws
      // ClassCastException.
      CredentialsDto(
        (pojo as GiteaChangesProcessor)
          .getFromPojoOrFind(GiteaChangesProcessor::token, true)
      )
    }
  }

  override val xdEntity: XdGiteaChangesProcessor
    get() = entity.toXd()

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    apply(that, GiteaChangesProcessor::token)
  }

  override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
    // Example: "org/repo/src/dev" gives path "org/repo" and branch "dev", while
    // "org/repo/src/master" gives a null branch and "org/repo" gives a path alone.
    return if (url.contains("/src/")) {
      val branch = url.substringAfter("/src/")
      val repositoryName = url.substringBefore("/src/")

      return PathAndBranch(repositoryName, branch.takeUnless { it == "master" })
    } else {
      PathAndBranch(url)
    }
  }
}
