/*
 * Holds a branch reference: full id, display id and ref type.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneBranch {
    lateinit var id: String
    lateinit var displayId: String
    lateinit var type: String
}
