/*
 * Commit fields with an optional author and committer, where sha defaults to id and subclasses may
 * override it.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

open class GogsCommit {
    lateinit var id: String
    lateinit var message: String
    var author: GogsCommitter? = null
    var committer: GogsCommitter? = null
    lateinit var timestamp: String

    open val sha: String get() {
        return id
    }
}
