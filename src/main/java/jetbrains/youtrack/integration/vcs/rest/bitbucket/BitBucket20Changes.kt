/*
 * Describes one reference change: its state before and after, plus its commits.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20Changes {
    var new: BitBucket20ReferenceState? = null
    var old: BitBucket20ReferenceState? = null
    var commits: List<BitBucket20Commit> = emptyList()
    var truncated = false
}
