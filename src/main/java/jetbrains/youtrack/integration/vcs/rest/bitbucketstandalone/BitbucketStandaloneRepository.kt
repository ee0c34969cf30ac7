/*
 * Describes one repository by slug, numeric id, name, SCM id and owning project.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

class BitbucketStandaloneRepository {
    lateinit var slug: String
    var id: Int = 0
    lateinit var name: String
    lateinit var scmId: String
    lateinit var project: BitbucketStandaloneProject
}
