/*
 * Identifies the project that owns a repository by numeric id and key.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneProject {
    var id: Int = 0
    lateinit var key: String
}
