/*
 * Exposes a self-hosted Bitbucket changes processor over REST, backed by a persisted
 * XdBitbucketStandaloneChangesProcessor entity. A repository URL goes through the shared parsers
 * to get a path, an optional branch and a projectRepo flag. applyPathAndBranch then writes that
 * flag to the entity, and credentials passes the token on as a CredentialsDto.
 */
package jetbrains.youtrack.integration.github.rest.bitbucketstandalone

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.rest.PathAndBranch
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlinx.dnq.toXd

open class BitbucketStandaloneChangesProcessor() : VcsHostingChangesProcessor() {
    override val server by directed(BitbucketStandaloneServer::class).filter(noopSecurityFilter())

    /**
     * The token can be written from incoming JSON, but the getter is ignored, so it is not
     * serialized back out.
     */
    @set:JsonProperty
    @get:JsonIgnore
    var token by string()
    val projectRepo by boolean()

    override val xdEntity: XdBitbucketStandaloneChangesProcessor
        get() = entity.toXd()


    /**
     * After the base fields are copied, the token is also taken from that entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, BitbucketStandaloneChangesProcessor::token)
    }

    override val defaultServer: String = "BitbucketStandaloneServer"


    /**
     * With no pojo, the stored token is used; otherwise the pojo's token is read via
     * getFromPojoOrFind, and a pojo of another processor type fails the cast.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto {
        if (pojo == null) {
            return CredentialsDto(token = token)
        }
        val pojoToken = (pojo as BitbucketStandaloneChangesProcessor).getFromPojoOrFind(BitbucketStandaloneChangesProcessor::token, true)
        return CredentialsDto(token = pojoToken)
    }

    /**
     * Every parser is run and the first non-null result in list order wins, so a URL that matches
     * no parser throws IllegalArgumentException.
     */
    override fun parseUrl(url: String, server: VcsHostingServer<*>) =
        parsers.mapNotNull { it.parse(url) }.firstOrNull() ?: throw IllegalArgumentException("Failed to parse repository url")


    /**
     * Only Bitbucket path results carry projectRepo; other PathAndBranch kinds leave the stored
     * flag unchanged.
     */
    override fun applyPathAndBranch(pathAndBranch: PathAndBranch) {
        super.applyPathAndBranch(pathAndBranch)
        if (pathAndBranch is BitbucketStandalonePathAndBranch){
            xdEntity.projectRepo = pathAndBranch.projectRepo
        }
    }

    companion object {
        /**
         * The order matters, because parseUrl keeps the first match: web URLs are tried before
         * clone URLs.
         */
        val parsers: List<BitbucketStandaloneUrlsParser> = listOf(
                BitbucketStandaloneWebRepoUrlParser(),
                BitbucketStandaloneHttpCloneRepoUrlParser())
    }

}
