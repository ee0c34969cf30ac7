/*
 * Turns a repository URL into a Bitbucket path and branch, or null if it does not match.
 */
package jetbrains.youtrack.integration.github.rest.bitbucketstandalone

interface BitbucketStandaloneUrlsParser {
    fun parse(url: String): BitbucketStandalonePathAndBranch?
}
