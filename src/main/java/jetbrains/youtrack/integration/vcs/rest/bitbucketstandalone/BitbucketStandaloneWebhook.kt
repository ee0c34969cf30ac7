/*
 * Serves as both the request and the reply for webhook creation; id comes back from the server,
 * and by default the hook is active and subscribes to repo:refs_changed.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneWebhook {
    var id: String? = null
    lateinit var name: String
    var events = listOf("repo:refs_changed")
    var active = true
    lateinit var url: String
}
