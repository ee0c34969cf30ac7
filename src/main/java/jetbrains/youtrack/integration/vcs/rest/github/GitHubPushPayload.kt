/*
 * Holds a GitHubRepository, a list of GitHubCommit values and a ref string.
 */
package jetbrains.youtrack.integration.vcs.rest.github

class GitHubPushPayload {
    var repository: GitHubRepository? = null
    var commits: List<GitHubCommit>? = null
    var ref: String? = null
}
