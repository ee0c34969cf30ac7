/*
 * Links a Gogs changes processor to its server and stores its token. It builds credentials and
 * splits a "/src/" repository URL into a path and an optional branch. updateFrom copies the base
 * fields before the token.
 */
package jetbrains.youtrack.integration.github.rest.gogs

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.github.rest.PathAndBranch
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlinx.dnq.toXd

open class GogsChangesProcessor : VcsHostingChangesProcessor() {
    override val server: GogsServer? by directed(GogsServer::class).filter(noopSecurityFilter())
    /**
     * The token can be set from JSON but is never serialized back out.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token: String? by string()

    override val defaultServer: String = "GogsServer"

    override val xdEntity: XdGogsChangesProcessor
        get() = entity.toXd()

    /**
     * A submitted object must be a GogsChangesProcessor, or the cast throws. With none, this
     * entity's own token is used.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto {
        if (pojo == null) {
            return CredentialsDto(token)
        }
        val tok = (pojo as GogsChangesProcessor).getFromPojoOrFind(GogsChangesProcessor::token, true)
        return CredentialsDto(tok)
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, GogsChangesProcessor::token)
    }

    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
        return if (url.contains("/src/")) {
            // the master branch is passed on as no branch
            val (path, branch) = url
                    .substringAfter("/src/")
                    .let { url.substringBefore("/src/") to it.takeIf { it != "master" } }
            PathAndBranch(path, branch)
        } else {
            PathAndBranch(url)
        }
    }
}
