/*
 * Holds only a homepage string, which stays null until set.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

class GitLabRepository {
    var homepage: String? = null
}
