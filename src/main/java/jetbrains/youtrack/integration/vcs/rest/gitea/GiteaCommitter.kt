/*
 * Holds a committer's name, email and username; all are lateinit, so reading an unset one throws.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

open class GiteaCommitter {
    lateinit var name: String
    lateinit var email: String
    lateinit var username: String
}
