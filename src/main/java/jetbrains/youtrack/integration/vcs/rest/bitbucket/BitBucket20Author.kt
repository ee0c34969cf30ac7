/*
 * Holds a commit author as raw text plus an optional linked user.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20Author {
    lateinit var raw: String
    var user: BitBucket20User? = null
}
