/*
 * Holds the server's application properties returned by the version endpoint.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneVersion {
    lateinit var version: String
    lateinit var buildNumber: String
    lateinit var buildDate: String
    lateinit var displayName: String
}
