package jetbrains.youtrack.integration.vcs.rest.gitlab

/**
 * version of GitLab server
 */
class GitLabVersion {

    /**
     * Stays null when the server response has no version.
     */
    var version: String? = null

}
