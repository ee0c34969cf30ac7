/*
 * Stores GitLab servers under the entity type "GitLabServer". integrationType reports TYPE, and
 * new pre-fills url with the public gitlab.com address and enabled with true.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdNaturalEntityType

open class XdGitLabServer(entity: Entity) : XdVcsHostingServer(entity) {

    override val integrationType: String
        get() = XdGitLabServer.TYPE

    companion object : XdNaturalEntityType<XdGitLabServer>("GitLabServer", LegacyStoreContainer) {
        const val URL = "https://gitlab.com"
        /**
         * Every instance returns this as its integrationType.
         */
        const val TYPE = "GitLab"

        /**
         * Defaults are set before init runs, so init can override enabled or url.
         */
        override fun new(init: XdGitLabServer.() -> Unit): XdGitLabServer = super.new {
            this.enabled = true
            this.url = URL
            init()
        }
    }
}
