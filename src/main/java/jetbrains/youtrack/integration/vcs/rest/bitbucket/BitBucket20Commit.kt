/*
 * Holds one commit's hash, author, date text, message and type, with an optional branch name.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

class BitBucket20Commit {
    lateinit var hash: String
    lateinit var author: BitBucket20Author
    lateinit var date: String
    lateinit var message: String
    lateinit var type: String
    var branch: String? = null

    companion object {
        /**
         * A SimpleDateFormat-style pattern that fits dates such as 2020-01-02T03:04:05+01:00.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX"
    }
}
