/*
 * One error entry from a Bitbucket Server error reply; context may be absent.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketServerError {
    var context: String? = null
    lateinit var message: String
}
