/*
 * Links a REST changes-processor entity to a VCS hosting server and derives its repository path
 * and branch from a pasted repository URL. updateFrom is the entry point: when the incoming entity
 * carries url, getOrCreateServer resolves a stored server (or saves the incoming one, if canUpdate
 * allows), the processor is moved into that server's changesProcessors, and the URL, with the
 * server prefix stripped, goes to the subclass's parseUrl. Otherwise only branch, hook id,
 * repository id and committers are copied. URL normalisation lowercases the input, rewrites
 * git@host: SSH links to the server's URL form and aligns the protocol with the server's.
 */
package jetbrains.youtrack.integration.github.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import java.net.URL
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.api.l10n.getId0
import jetbrains.youtrack.api.l10n.getId2
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.integration.Localization
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingServer
import jetbrains.youtrack.integration.github.vcsHostingServersTypeMapping
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import mu.KLogging

@Suppress("LeakingThis")
abstract class VcsHostingChangesProcessor : ChangesProcessor() {

    @Suppress("UNCHECKED_CAST")
    override val xdEntity get() = entity.toXd() as XdVcsHostingChangesProcessor

    /**
     * Must be non-null on the incoming entity whenever it provides url, because getOrCreateServer
     * dereferences it with !!.
     */
    abstract val server: VcsHostingServer<*>?

    var path: String? by string()
            .filter(ChangesProcessor.securityFilter)

    var branchSpecification by string().by("branch")
            .filter(ChangesProcessor.securityFilter)

    var hookId by long()
            .filter(ChangesProcessor.securityFilter)

    var repositoryId by string().by("id")
            .filter(ChangesProcessor.securityFilter)

    var committers by directed(UserGroup::class)
            .filter(ChangesProcessor.securityFilter)

    /**
     * The getter is hidden from JSON output; the value is only read from the incoming entity
     * inside updateFrom.
     */
    @get:JsonIgnore
    var url: String by delegate()

    open fun updateFrom(that: Entity) {
        updateBasicFrom(that)

        if (that.provides(VcsHostingChangesProcessor::url)) {
            val server = getOrCreateServer(that as VcsHostingChangesProcessor)
            // A stored processor moving to a different server is removed from the old server's
            // collection so it is not left attached there.
            if (!entity.isNew) {
                this.server?.let { oldServer ->
                    if (oldServer.entity != server.entity) {
                        (oldServer.changesProcessors as MutableCollection<ChangesProcessor>).remove(this)
                    }
                }
            }
            (server.changesProcessors as MutableCollection<ChangesProcessor>).add(this)

            val pathAndBranch = parseUrl(removeServerUrl(that.url, server), server)
            this.applyPathAndBranch(pathAndBranch)

            logger.info("Parsed url:${that.url} as repo&owner: $path branch: ${pathAndBranch.branch ?: "<none>"}")
        } else {
            listOf(
                    VcsHostingChangesProcessor::branchSpecification,
                    VcsHostingChangesProcessor::hookId,
                    VcsHostingChangesProcessor::repositoryId
            ).forEach { apply(this, that, it) }

            // Committers go through a converter that passes the incoming group collection to
            // UserGroup.update before assignment.
            apply(this, that, VcsHostingChangesProcessor::committers, { UserGroup.update(it.committers) })
        }
    }

    protected open fun applyPathAndBranch(pathAndBranch: PathAndBranch) {
        path = pathAndBranch.path
        // A branch "main" becomes the specification "+:main"; a null branch clears the
        // specification.
        branchSpecification = if (pathAndBranch.branch == null) null else "+:${pathAndBranch.branch}"
    }

    private fun removeServerUrl(url: String, server: VcsHostingServer<*>): String {
        val serverUrl = server.url!!

        return url.toLowerCase().utilizeSSHLinkIfRequired(serverUrl).takeProtocolFrom(serverUrl)
                .substringAfter(serverUrl.toLowerCase())
                .removePrefix("/")
                .removeSuffix("/")
                .removeSuffix(".git")
    }

    protected abstract fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch

    abstract fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDto

    abstract val defaultServer: String

    private fun getOrCreateServer(that: VcsHostingChangesProcessor): VcsHostingServer<*> {
        val server = that.server!!

        // Keeps the simple type name after the last dot, later compared case-insensitively with
        // the stored server's entity type.
        val serverType = server.`$type`.substringAfterLast(".")


        // An explicitly given server URL counts only when the processor is new; otherwise the
        // server is matched from the processor URL.
        val providedServerUrl = if (server.provides(VcsHostingServer<*>::url) && entity.isNew) {
            server.url!!.removeSuffix("/")
        } else {
            null
        }


        val existingServer = if (providedServerUrl != null) {
            // Exact, case-insensitive match after the candidate is given the stored server's
            // protocol; the first hit in store order wins.
            XdVcsHostingServer.all().asSequence().firstOrNull {
                providedServerUrl.takeProtocolFrom(it.url).equals(it.url, true)
            }
        } else {
            // Prefix match: the processor URL must start with a stored server's URL.
            XdVcsHostingServer.all().asSequence().firstOrNull {
                that.url.takeProtocolFrom(it.url).startsWith(it.url, true)

            }
        }

        return if (existingServer != null) {
            if (!existingServer.entity.type.equals(serverType, true)) {
                throw LocalizedBadRequestException(Localization.getId2(Localization::wrongServerType),
                        existingServer.entity.type, serverType)
            }
            vcsHostingServersTypeMapping.wrap(existingServer.entity)
        } else {

            // Creating a new server requires update rights; reusing an existing one does not.
            if (!canUpdate()) {
                throw LocalizedForbiddenException(Localization.getId0(Localization::youAreNotAllowedToAddNewConnectionsToVcsServers))
            }
            if (providedServerUrl != null) {
                server.url = providedServerUrl
            } else {

                val validURL = try {
                    URL(that.url)
                } catch (e: Exception) {
                    throw LocalizedBadRequestException(Localization.incorrectURL, that.url)
                }

                server.url = that.url.removeSuffix("?${validURL.query}").removeSuffix(validURL.path).removeSuffix("/")

            }

            apply(server, server, VcsHostingServer<*>::sslKey)

            save(server)
        }
    }

    private fun String.takeProtocolFrom(that: String): String {
        // Throws if the server URL is not a valid URL.
        val url = URL(that)
        var result = this.toLowerCase().replaceBefore(url.host.toLowerCase(), "${url.protocol}://")
        if (result != this) {
            logger.info("Replaced $this to $result when setting up integration")
        }
        return result
    }

    private fun String.utilizeSSHLinkIfRequired(serverUrl: String): String {
        val url = URL(serverUrl)
        val serverHostWithoutProtocol = "${url.host}${url.path.removeSuffix("/")}"
        Regex("(git@$serverHostWithoutProtocol:)(.+)").find(this)?.apply {
            logger.info("Found that ssh link is provided, '${this@utilizeSSHLinkIfRequired}'")
            if (groups.size == 3) {
                logger.info("Transforming to https: -> $serverUrl/${groups[2]!!.value}")
                return "$serverUrl/${groups[2]!!.value}"
            } else {
                logger.info("Failed to transform")
            }
        }
        return this
    }


    companion object : KLogging()
}
