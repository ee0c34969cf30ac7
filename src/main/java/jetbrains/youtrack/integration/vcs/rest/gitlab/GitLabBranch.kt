/*
 * Holds a single branch name, which stays null until set.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

class GitLabBranch {
    var name: String? = null
}
