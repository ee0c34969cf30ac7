/*
 * Extends the egit Commit so getSha and setSha both read and write id, plus a timestamp string.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import org.eclipse.egit.github.core.Commit

class GitHubCommit : Commit() {
    var id: String? = null
    var timestamp: String? = null
    override fun getSha(): String? = id

    override fun setSha(sha1: String): GitHubCommit {
        id = sha1
        return this
    }
}
