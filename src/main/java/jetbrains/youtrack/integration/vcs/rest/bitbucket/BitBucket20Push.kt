/*
 * Wraps the reference changes of one push and is empty by default.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20Push {
    var changes: Collection<BitBucket20Changes> = emptyList()
}
