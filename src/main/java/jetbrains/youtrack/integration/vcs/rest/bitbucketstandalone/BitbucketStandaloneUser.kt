/*
 * Holds a commit author, committer or push actor; email may be absent.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneUser {
    lateinit var name: String
    var email: String? = null
}
