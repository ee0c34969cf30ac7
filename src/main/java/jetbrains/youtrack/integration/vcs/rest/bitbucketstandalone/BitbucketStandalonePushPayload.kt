/*
 * Holds a push webhook body: event key, date, repository, acting user and each ref change.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandalonePushPayload {
    lateinit var eventKey: String
    lateinit var date: String
    lateinit var repository: BitbucketStandaloneRepository
    lateinit var changes: List<BitbucketServerChangeData>
    lateinit var actor: BitbucketStandaloneUser
}
