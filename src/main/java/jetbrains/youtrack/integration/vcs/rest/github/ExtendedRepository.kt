/*
 * Repository with permissions; ExtendedRepositoryService substitutes this type when paging
 * repository lists.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import org.eclipse.egit.github.core.Repository

class ExtendedRepository : Repository() {
    var permissions: Permissions? = null
}
