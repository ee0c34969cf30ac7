/*
 * Adapts GitHub push webhooks to the shared VcsHostingService flow. Branch, repository full name
 * and commits are read directly from the payload, and each falls back to an empty value when its
 * field is null. Commits become GitHubChangeDTOs identified by their SHA, and the user is resolved
 * from the commit author's email. It also gives the base class a system property name and a GitHub
 * REST client built from the processor's server settings.
 */
package jetbrains.youtrack.integration.vcs.service

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.dtos.GitHubChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.github.GitHubPushPayload
import jetbrains.youtrack.integration.vcs.rest.github.GitHubRest

import org.eclipse.egit.github.core.Commit
import org.springframework.stereotype.Service

@Service("gitHubService")
class GitHubService : VcsHostingService<GitHubPushPayload, Commit>() {
    override val integrationType: String
        get() = "GitHub"

    override fun getBranch(payload: GitHubPushPayload): String {
        // A payload with no ref gives an empty branch instead of null.
        return payload.ref ?: ""
    }

    override fun getRepositoryPath(payload: GitHubPushPayload, processor: XdVcsChangeProcessor): String? {
        // Declared nullable, yet a missing repository or name gives "" rather than null.
        return payload.repository?.fullName ?: ""
    }

    override fun getCommits(payload: GitHubPushPayload): List<out Commit> {
        // A payload without a commits list is treated as a push of zero commits.
        return payload.commits ?: listOf()
    }

    override fun createDto(commit: Commit, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO {
        return GitHubChangeDTO(null, userResolution.user, userResolution.noUserReason, null, commit, processor)
    }

    override val systemPropertyName: String
        get() = "jetbrains.youtrack.disableGithubIntegration"

    override fun toDto(change: XdVcsChange): GitHubChangeDTO {
        return GitHubChangeDTO().apply {
            tweakChangeDto(change, this)
            id = change.version
        }
    }

    override fun getVersion(commit: Commit): String {
        return commit.sha
    }

    override fun resolveUser(processor: XdVcsChangeProcessor, commit: Commit): UserResolution {
        val author = commit.author
        // One of three outcomes: no author gives GITHUB_NO_USER_INFO_PROVIDED, a null or empty
        // email gives GITHUB_NO_EMAIL with the name kept, and otherwise the shared resolver
        // chooses among the GitHub-specific reasons.
        if (author == null) {
            return UserResolution(null, null, XdNoUserReason.GITHUB_NO_USER_INFO_PROVIDED)
        } else {
            val rawEmail = author.email
            if (rawEmail.isNullOrEmpty()) {
                return UserResolution(null, author.name, XdNoUserReason.GITHUB_NO_EMAIL)
            }
            return resolveUser(processor, author.name, rawEmail, XdNoUserReason.GITHUB_NO_USER_FOUND_IN_YOUTRACK, XdNoUserReason.GITHUB_USER_NOT_UNIQUE, XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP)
        }
    }

    override fun getRest(changesProcessor: XdVcsChangeProcessor): VcsRestClient<*> {
        // Unlike the Bitbucket Server client, only the server url and sslKey are passed; the
        // processor itself is not.
        return GitHubRest(changesProcessor.server.url, changesProcessor.server.sslKey)
    }
}
