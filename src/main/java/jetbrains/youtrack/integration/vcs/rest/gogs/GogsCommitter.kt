/*
 * A person on a commit, whose date feeds getCommit's timestamp fallback.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

open class GogsCommitter {
    var name: String? = null
    var email: String? = null
    var username: String? = null
    var date: String? = null
}
