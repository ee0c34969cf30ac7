/*
 * Describes one ref change in a push: the ref, its hash range and the change type.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketServerChangeData {
    lateinit var refId: String
    var fromHash: String? = null
    lateinit var toHash: String
    lateinit var type: String
}
