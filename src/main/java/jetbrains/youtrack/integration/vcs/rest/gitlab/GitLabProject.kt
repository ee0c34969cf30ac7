/*
 * Project path, id, owner and namespace, with path_with_namespace kept under its snake_case name.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

class GitLabProject {
    var path: String? = null
    var id: String? = null
    var owner: GitLabUser? = null
    var namespace: GitLabNamespace? = null
    var path_with_namespace: String? = null
}
