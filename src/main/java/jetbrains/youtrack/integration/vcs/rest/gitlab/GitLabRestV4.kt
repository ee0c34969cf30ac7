/*
 * Picks a GitLab REST client by probing the v4 version endpoint with the caller's token. A
 * successful probe keeps the v4 client, and a failure whose cause is a NotFoundException falls
 * back to the base GitLabRest client.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.ws.rs.NotFoundException

import jetbrains.youtrack.core.ssl.XdStorageEntry

internal class GitLabRestV4(url: String, sslKey: XdStorageEntry?) : GitLabRest(url, sslKey) {

    override val apiPrefix get() = "api/v4"

    /**
     * check if we have access to version API
     */
    fun getVersion(token: String): GitLabVersion {
        val wr = wr.path("$apiPrefix/version")
        val builder = addHeaders(wr, token)
        return get(builder, GitLabVersion::class.java)
    }

    companion object {

        operator fun get(url: String, token: String,
                         sslKey: XdStorageEntry?): GitLabRest {
            val restClientV4 = GitLabRestV4(url, sslKey)
            try {
                restClientV4.getVersion(token)
                return restClientV4
            } catch (e: Exception){
                // no version API: fall back to the base client
                if (e.cause is NotFoundException){
                    return GitLabRest(url, sslKey)
                }
            }
            // Any other probe failure is swallowed, and the v4 client is still returned.
            return restClientV4
        }

    }

}
