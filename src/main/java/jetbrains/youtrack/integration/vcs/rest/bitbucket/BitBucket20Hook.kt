/*
 * Describes a webhook: its target url, the events it listens for, and whether it is active.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20Hook {
    var uuid: String? = null
    lateinit var description: String
    lateinit var url: String
    var active = true
    lateinit var events: List<String>
}
