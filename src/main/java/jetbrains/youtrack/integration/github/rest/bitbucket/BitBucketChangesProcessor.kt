/*
 * REST wrapper for Bitbucket change processors, adding a login and password to the base hosting
 * processor. updateFrom copies the base fields first and then these two. credentials builds a
 * CredentialsDto either from this object or from an incoming pojo. parseUrl splits a Bitbucket
 * source URL into a repository path and an optional branch.
 */
package jetbrains.youtrack.integration.github.rest.bitbucket

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.rest.PathAndBranch
import jetbrains.youtrack.integration.github.rest.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlinx.dnq.toXd

open class BitBucketChangesProcessor : VcsHostingChangesProcessor() {
    override val server: BitBucketServer? by directed(BitBucketServer::class).filter(noopSecurityFilter())

    var login: String? by string().filter(ChangesProcessor.securityFilter)
    /**
     * The getter is ignored and the setter is kept as a property, so a password can be read from
     * JSON but is never written back out.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var password: String? by string()

    override val defaultServer: String = "BitBucketServer"
    override val xdEntity: XdBitBucketChangesProcessor
        get() = entity.toXd()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply<BitBucketChangesProcessor, _>(that, BitBucketChangesProcessor::login)
        apply<BitBucketChangesProcessor, _>(that, BitBucketChangesProcessor::password)
    }

    /**
     * With a pojo, each field is resolved through getFromPojoOrFind. The pojo is cast to
     * BitBucketChangesProcessor, so passing a different processor subtype throws
     * ClassCastException.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?) =
        if (pojo == null) CredentialsDto(login, password)
        else CredentialsDto(
            getFromPojoOrFind(pojo as BitBucketChangesProcessor, BitBucketChangesProcessor::login, true),
            getFromPojoOrFind(pojo, BitBucketChangesProcessor::password, true)
        )

    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
        /**
         * https://bitbucket.org/example-team/example-repo/src/some-branch/
         * https://bitbucket.org/example-team/example-repo/src/master/
         */
        val split = url.split("/src/")
        if (split.size == 2 && split[0].split("/").size >= 2 && split[1].split("/").size == 1 && split[1].isNotBlank()) {
            return PathAndBranch(split[0], if (split[1].equals("master", true)) null else split[1])
        }
        // URLs without exactly one "/src/" part, or with an unusable branch part, are kept whole.
        return PathAndBranch(url)
    }
}
