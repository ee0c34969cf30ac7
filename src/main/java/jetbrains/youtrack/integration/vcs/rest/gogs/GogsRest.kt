/*
 * Supplies the Gogs specifics to the shared BaseGogsRest client: the classes to deserialize
 * responses into, the hook body to register, the callback URL and the commit path.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.github.getGogsService
import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.vcs.service.VcsHostingService

class GogsRest(url: String, sslKey: XdStorageEntry?) : BaseGogsRest<XdGogsChangesProcessor>(url, sslKey) {
    /**
     * The getter looks the service up on each access instead of caching it.
     */
    override val service: VcsHostingService<Any, Any> get() = getGogsService() as VcsHostingService<Any, Any>

    override val hooksResponse = GogsHooksResponse::class.java
    override val commitClass = GogsCommitResponse::class.java
    override val branchesClass = GogsBranches::class.java
    override val hookClass = GogsHook::class.java

    /**
     * Registers an active hook for push events only, which delivers to callbackUrl as json.
     */
    override fun createHooksRequestPayload(callbackUrl: String): GogsHook = GogsHook("gogs", listOf("push"), true, GogsHookConfig(callbackUrl))

    /**
     * For example, apiKey k yields landingUrl followed by /rest/vcsHooksReceiver/gogs?apiKey=k.
     */
    override fun callbackUrl(apiKey: String): String {
        return landingUrl + "/rest/vcsHooksReceiver/gogs?apiKey=" + apiKey
    }

    /**
     * With path owner/repo and hash abc, this yields /repos/owner/repo/commits/abc.
     */
    override fun commitPath(changesProcessor: XdGogsChangesProcessor, hash: String): String {
        return "/repos/" + changesProcessor.path + "/commits/" + hash
    }
}
