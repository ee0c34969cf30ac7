/*
 * Adapts Gitea push payloads to the generic VcsHostingService base. Branch, repository full name
 * and commits are read directly from a GiteaPushPayload. Each GiteaCommit becomes a GiteaChangeDTO
 * whose version is its sha, and commit authors are matched to users with Gitea-specific reasons
 * when no user is found. Among the payload fields, only the commit's author and committer are
 * null-checked.
 */
package jetbrains.youtrack.integration.vcs.service

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.gitea.GiteaChangeDTO
import jetbrains.youtrack.integration.vcs.rest.gitea.GiteaCommit
import jetbrains.youtrack.integration.vcs.rest.gitea.GiteaPushPayload
import jetbrains.youtrack.integration.vcs.rest.gitea.GiteaRest
import org.springframework.stereotype.Service

@Service("giteaService")
open class GiteaService : VcsHostingService<GiteaPushPayload, GiteaCommit>() {
    override val integrationType: String
        get() = "Gitea"

    override fun getBranch(payload: GiteaPushPayload) = payload.ref

    override fun getRepositoryPath(payload: GiteaPushPayload, processor: XdVcsChangeProcessor): String? = payload.repository.fullName

    override fun getCommits(payload: GiteaPushPayload) = payload.commits

    /**
     * Two constructor arguments are passed as null; the user and the no-user reason come from the
     * resolution.
     */
    override fun createDto(commit: GiteaCommit, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO =
            GiteaChangeDTO(null, userResolution.user, userResolution.noUserReason, null, commit, processor)

    override fun toDto(change: XdVcsChange): GiteaChangeDTO {
        return GiteaChangeDTO().apply {
            tweakChangeDto(change, this)
            // id is set after tweakChangeDto, from the version stored on the change.
            id = change.version
        }
    }

    override fun getVersion(commit: GiteaCommit) = commit.sha

    override fun resolveUser(processor: XdVcsChangeProcessor, commit: GiteaCommit): UserResolution {
        // The email falls back from author to committer and then to the literal "unknown", so the
        // lookup always gets an email. The name comes only from the author and may be null.
        val authorEmail = commit.author?.email ?: commit.committer?.email ?: "unknown"
        return resolveUser(
                processor,
                commit.author?.name,
                authorEmail,
                XdNoUserReason.GITEA_NO_USER_FOUND_IN_YOUTRACK,
                XdNoUserReason.GITEA_USER_NOT_UNIQUE,
                XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP)
    }

    /**
     * A new GiteaRest client is created on each call from the processor's server URL and SSL key.
     */
    override fun getRest(changesProcessor: XdVcsChangeProcessor): VcsRestClient<*> = GiteaRest(changesProcessor.server.url, changesProcessor.server.sslKey)
}
