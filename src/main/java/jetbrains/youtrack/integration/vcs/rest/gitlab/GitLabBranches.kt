/*
 * Concrete list of GitLabBranch whose element type survives erasure in the class.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

class GitLabBranches : ArrayList<GitLabBranch>()
