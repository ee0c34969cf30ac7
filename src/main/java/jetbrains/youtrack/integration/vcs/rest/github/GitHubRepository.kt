/*
 * Repository name, owner User and fullName, all nullable and null by default.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import org.eclipse.egit.github.core.User

class GitHubRepository {
    var name: String? = null
    var owner: User? = null
    var fullName: String? = null
}
