/*
 * Holds one commit: id, message, author and committer with their timestamps; message defaults to
 * empty and timestamps to 0.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneCommit {
    lateinit var id: String
    var message: String = ""
    var authorTimeStamp: Long = 0
    var committerTimestamp: Long = 0
    lateinit var author: BitbucketStandaloneUser
    lateinit var committer: BitbucketStandaloneUser
}
