/*
 * Wraps the error list that check reads from a failed reply; it is empty by default.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketServerErrorContainer {
    var errors: List<BitbucketServerError> = listOf()
}
