/*
 * Names a reference, its type and the commit it points to, all optional.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20ReferenceState {
    var name: String? = null
    var type: String? = null
    var target: BitBucket20Commit? = null
}
