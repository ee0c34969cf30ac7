/*
 * Nullable GitLab user fields: numeric id, username, display name and email.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

class GitLabUser {

    var id: Long? = null
    var username: String? = null
    var name: String? = null
    var email: String? = null

}
