/*
 * Holds a branch name; reading it before assignment throws, because it is lateinit.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20Branch {
    lateinit var name: String
}
