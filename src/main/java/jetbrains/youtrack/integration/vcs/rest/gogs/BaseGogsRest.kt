/*
 * Shared REST client logic for Gogs-style servers, reached under the url plus /api/v1. Subclasses
 * supply the hosting service, the classes that responses are read into, the commit path, the
 * callback URL and the hook payload. This class combines them to delete, create and list
 * repository hooks and to fetch a single commit. Every request goes through addHeaders, which adds
 * the standard headers plus a token Authorization header.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import java.text.SimpleDateFormat

import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.buildWebTarget
import jetbrains.youtrack.integration.vcs.rest.getStandardHeaders
import jetbrains.youtrack.integration.vcs.service.VcsHostingService

abstract class BaseGogsRest<P: XdGogsChangesProcessor>(url: String, sslKey: XdStorageEntry?) :
     VcsRestClient<P>(url, sslKey) {

    /**
     * Built once per client, and each call derives its own target with path, which leaves this
     * base target unchanged.
     */
    protected val wr: WebTarget = buildWebTarget(url + "/api/v1", sslKey)

    abstract val service: VcsHostingService<Any, Any>
    abstract val hooksResponse: Class<out ArrayList<out GogsHook>>
    abstract val hookClass: Class<out GogsHook>
    abstract val commitClass: Class<out GogsCommitResponse<out GogsCommit>>
    abstract val branchesClass: Class<out ArrayList<out GogsBranch>>

    override fun deleteHook(changesProcessor: P, creds: CredentialsDto) {
        changesProcessor.logInfo("Deleting a hook")
        val wr = this.wr.path("/repos/${changesProcessor.path}/hooks/${changesProcessor.hookId}")
        val builder = addHeaders(wr, creds)
        delete(builder)
    }

    abstract fun commitPath(changesProcessor: P, hash: String): String

    override fun getCommit(
        changesProcessor: P, hash: String): CommonChangeDTO? {
        val wr = this.wr.path(commitPath(changesProcessor, hash))
        val builder = addHeaders(wr, CredentialsDto(changesProcessor.token))
        // Casting to the star-projected response lets the nested commit be changed whatever commit
        // type the subclass uses.
        val response = get(builder, commitClass) as GogsCommitResponse<*>
        // the nested commit takes its id from the response sha
        response.commit.id = response.sha
        // The date falls back from the author date to the committer date, then to the current time
        // formatted with DATE_FORMAT, so timestamp is set before toDto runs.
        val date = response.commit.author?.date ?: response.commit.committer?.date ?:
                SimpleDateFormat(GogsChangeDTO.DATE_FORMAT).format(System.currentTimeMillis())
        response.commit.timestamp = date
        return service.toDto(changesProcessor, response.commit, false)
    }

    /**
     * Returns true when getCommit yields a DTO, and a null path is rejected before any request is
     * sent.
     */
    override fun isCommitThere(changesProcessor: P, hash: String): Boolean {
        if (changesProcessor.path != null) {
            return getCommit(changesProcessor, hash) != null
        } else {
            throw IllegalArgumentException("No project id is available, nowhere to add")
        }
    }

    /**
     * Lists the repository's hooks and discards the result, so the caller sees only whether the
     * request failed.
     */
    override fun ping(changesProcessor: P) {
        val wr = this.wr.path("/repos/${changesProcessor.path}/hooks")
        val builder = addHeaders(wr, CredentialsDto(changesProcessor.token))
        get(builder, hooksResponse)
    }

    override fun createHook(changesProcessor: P, hookReceiverId: String): String {
        val wr = this.wr.path("/repos/${changesProcessor.path}/hooks")
        val url = callbackUrl(hookReceiverId)
        val request = createHooksRequestPayload(url)
        val builder = addHeaders(wr, CredentialsDto(changesProcessor.token))
        // The created hook's id is asserted non-null and returned.
        return post(builder, Entity.json(request), hookClass).id!!
    }

    protected abstract fun callbackUrl(apiKey: String): String

    protected abstract fun createHooksRequestPayload(callbackUrl: String): GogsHook

    protected fun addHeaders(wr: WebTarget, creds: CredentialsDto): Invocation.Builder {
        // The token is sent in the Authorization header as "token <value>".
        return wr.getStandardHeaders()
            .header("Authorization", "token ${creds.token}")
    }


}
