/*
 * Commit lookup response that pairs the commit body with its sha.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

open class GogsCommitResponse<C: GogsCommit> {
    lateinit var commit: C
    lateinit var sha: String
}
