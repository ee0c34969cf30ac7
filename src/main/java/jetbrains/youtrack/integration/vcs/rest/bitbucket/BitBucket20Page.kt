/*
 * Holds one page of results, its counts, and an optional reference to the next page.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20Page<T> {
    var size = 0
    var page = 0
    var pageLen = 0
    var next: String? = null
    var values: Collection<T> = emptyList()
}
