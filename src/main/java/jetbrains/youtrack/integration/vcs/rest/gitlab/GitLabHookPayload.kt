/*
 * Groups a project_id, ref, commit list, repository and project, with projectId defaulting to 0.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.xml.bind.annotation.XmlElement

class GitLabHookPayload {
    @XmlElement(name = "project_id")
    var projectId: Long = 0
    var ref: String? = null
    var commits: List<GitLabCommit>? = null
    var repository: GitLabRepository? = null
    var project: GitLabProjectInsidePayload? = null
}
