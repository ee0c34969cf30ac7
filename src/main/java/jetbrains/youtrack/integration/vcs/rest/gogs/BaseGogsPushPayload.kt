/*
 * Push payload holding the ref, its commits and the repository, with subclasses fixing the commit
 * and repository types.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

open class BaseGogsPushPayload<C: GogsCommit, R: GogsRepository> {
    lateinit var ref: String
    lateinit var commits: List<C>
    lateinit var repository: R
}
