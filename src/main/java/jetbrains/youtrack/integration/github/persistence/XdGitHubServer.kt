/*
 * Stores GitHub servers under the entity type "GithubServer". integrationType reports TYPE, and
 * new pre-fills url with the public github.com address and enabled with true.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdNaturalEntityType

open class XdGitHubServer(entity: Entity) : XdVcsHostingServer(entity) {

    override val integrationType: String
        get() = XdGitHubServer.TYPE

    companion object : XdNaturalEntityType<XdGitHubServer>("GithubServer", LegacyStoreContainer) {
        const val URL = "https://github.com"
        /**
         * Every instance returns this as its integrationType.
         */
        const val TYPE = "GitHub"

        /**
         * Defaults are set before init runs, so init can override enabled or url.
         */
        override fun new(init: XdGitHubServer.() -> Unit): XdGitHubServer = super.new {
            this.enabled = true
            this.url = URL
            init()
        }
    }
}
