/*
 * A webhook body with the acting user, the pushed changes and the repository, each possibly null.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20HookPayload {
    var actor: BitBucket20User? = null
    var push: BitBucket20Push? = null
    var repository: BitBucket20Repository? = null
}
