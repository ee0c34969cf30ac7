/*
 * Holds only a user's nickname, which stays null unless set.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

open class BitBucket20User {
    var nickname: String? = null
}
