/*
 * Describes a GitLab hosting server and ties it to GitLabChangesProcessor, both as a Kotlin class
 * and as the persistent entity type. It also reports whether its URL is the predefined GitLab
 * address.
 */
package jetbrains.youtrack.integration.github.rest.gitlab

import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabServer
import jetbrains.youtrack.integration.github.rest.VcsHostingServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class GitLabServer : VcsHostingServer<GitLabChangesProcessor>() {
    override val xdEntity: XdGitLabServer
        get() = entity.toXd()

    fun changesProcessorClass(): KClass<GitLabChangesProcessor> = GitLabChangesProcessor::class

    final override fun changesProcessorType(): XdGitLabChangesProcessor.Companion = XdGitLabChangesProcessor

    override val isPredefined: Boolean get() {
        // The trailing slash is dropped first, so a URL with or without it matches
        // XdGitLabServer.URL the same way.
        return url?.removeSuffix("/") == XdGitLabServer.URL
    }
}
