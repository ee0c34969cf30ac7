/*
 * Links a GitLab changes processor to its server and stores its access token. It builds
 * credentials and splits a repository URL into a path and a branch. updateFrom lets the base class
 * copy shared fields first, then copies the token.
 */
package jetbrains.youtrack.integration.github.rest.gitlab

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.rest.PathAndBranch
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlinx.dnq.toXd

open class GitLabChangesProcessor : VcsHostingChangesProcessor() {
    override val server: GitLabServer? by directed(GitLabServer::class).filter(noopSecurityFilter())
    /**
     * The getter is ignored and only the setter is mapped, so JSON can set the token but never
     * reads it back.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token: String? by string()

    override val defaultServer: String = "GitLabServer"

    override val xdEntity: XdGitLabChangesProcessor
        get() = entity.toXd()

    /**
     * With no submitted object, the stored token is used. Otherwise the object must be a
     * GitLabChangesProcessor, or the cast throws.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto {
        if (pojo == null) {
            return CredentialsDto(token)
        }
        val tok = (pojo as GitLabChangesProcessor).getFromPojoOrFind(GitLabChangesProcessor::token, true)
        return CredentialsDto(tok)
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, GitLabChangesProcessor::token)
    }

    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
        return url.split("/tree/").let{
            if(it.size == 2 && it[0].split("/").size >= 2  //not only host specified
                    && it[1].split("/").size == 1 //only one part after /tree/ (branch)
                    && it[1].isNotBlank()) { //the part isn't empty
                PathAndBranch(it[0], "refs/heads/${it[1]}") //https://gitlab.com/organization/repo/tree/branch
            } else {
                PathAndBranch(url)
            }
        }
    }
}
