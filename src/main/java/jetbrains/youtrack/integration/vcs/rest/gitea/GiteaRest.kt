/*
 * Adapts BaseGogsRest to a Gitea server by supplying the Gitea response classes, the hook payload,
 * the callback and commit paths, and its own hook creation. createHook builds a callback URL from
 * the receiver id, posts an active push hook to the repository's hooks endpoint and returns the id
 * the server assigns. When the server answers 422, it posts once more with the hook type switched
 * to gogs.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import javax.ws.rs.ClientErrorException
import javax.ws.rs.client.Entity
import javax.ws.rs.core.Response

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.github.giteaService
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.rest.gogs.BaseGogsRest
import jetbrains.youtrack.integration.vcs.service.VcsHostingService

open class GiteaRest(url: String, sslKey: XdStorageEntry?) : BaseGogsRest<XdGiteaChangesProcessor>(url, sslKey) {
    /**
     * The cast is unchecked; it exposes giteaService under the base class's Any-typed signature.
     */
    @Suppress("UNCHECKED_CAST")
    override val service: VcsHostingService<Any, Any>
        get() = giteaService as VcsHostingService<Any, Any>
    override val hooksResponse = GiteaHooksResponse::class.java
    override val commitClass = GiteaCommitResponse::class.java
    override val branchesClass = GiteaBranches::class.java
    override val hookClass = GiteaHook::class.java

    /**
     * Asks for push events only, with the hook active from creation.
     */
    override fun createHooksRequestPayload(callbackUrl: String) = GiteaHook("gitea", listOf("push"), true, GiteaHookConfig(callbackUrl))

    /**
     * createHook passes the receiver id here, so it becomes the apiKey query parameter.
     */
    override fun callbackUrl(apiKey: String) = "${landingUrl}/rest/vcsHooksReceiver/gitea?apiKey=$apiKey"

    /**
     * For processor path a/b and hash abc1, this gives /repos/a/b/git/commits/abc1.
     */
    override fun commitPath(changesProcessor: XdGiteaChangesProcessor, hash: String) = "/repos/${changesProcessor.path}/git/commits/$hash"

    override fun createHook(changesProcessor: XdGiteaChangesProcessor, hookReceiverId: String): String {
        val wr = this.wr.path("/repos/${changesProcessor.path}/hooks")
        val callbackUrl = callbackUrl(hookReceiverId)
        val payload = createHooksRequestPayload(callbackUrl)
        var response = post(addHeaders(wr, CredentialsDto(changesProcessor.token)), Entity.json(payload), Response::class.java)
        // A 422 is treated as a server that refuses the gitea hook type. The same payload object
        // is changed and posted again with the same token.
        if(response.status == 422) {
            changesProcessor.logInfo("Seems to be very old gitea version. Trying to create hook as if it was Gogs server.")
            payload.type = "gogs"
            response = post(addHeaders(wr, CredentialsDto(changesProcessor.token)), Entity.json(payload), Response::class.java)
        }
        val responseInfo = response.statusInfo
        // Only a response in the successful status family, first or retried, reaches the id read
        // below.
        if (responseInfo.family != Response.Status.Family.SUCCESSFUL) {
            throw ClientErrorException(response)
        }

        // The hook id in the reply is required; a null id throws through !!.
        return response.readEntity(hookClass).id!!
    }
}
