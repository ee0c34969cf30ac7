/*
 * Adapts Gogs push payloads to the generic VcsHostingService base. The branch, repository full
 * name and commit list are taken straight from a GogsPushPayload with no null fallback. Each
 * GogsCommit becomes a GogsChangeDTO identified by its sha, and commit authors are matched to
 * users with Gogs-specific reasons for a failed match.
 */
package jetbrains.youtrack.integration.vcs.service

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.gogs.GogsChangeDTO
import jetbrains.youtrack.integration.vcs.rest.gogs.GogsCommit
import jetbrains.youtrack.integration.vcs.rest.gogs.GogsPushPayload
import jetbrains.youtrack.integration.vcs.rest.gogs.GogsRest
import org.springframework.stereotype.Service

@Service("gogsService")
open class GogsService : VcsHostingService<GogsPushPayload, GogsCommit>() {
    override val integrationType: String
        get() = "Gogs"

    override fun getBranch(payload: GogsPushPayload) = payload.ref

    override fun getRepositoryPath(payload: GogsPushPayload, processor: XdVcsChangeProcessor): String? = payload.repository.fullName

    override fun getCommits(payload: GogsPushPayload) = payload.commits

    /**
     * Two constructor arguments are passed as null; the user and the no-user reason are copied
     * from the resolution.
     */
    override fun createDto(commit: GogsCommit, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO =
            GogsChangeDTO(null, userResolution.user, userResolution.noUserReason, null, commit, processor)

    override fun toDto(change: XdVcsChange): GogsChangeDTO {
        return GogsChangeDTO().apply {
            tweakChangeDto(change, this)
            // id is assigned last, after tweakChangeDto, from the change's stored version.
            id = change.version
        }
    }

    override fun getVersion(commit: GogsCommit) = commit.sha

    override fun resolveUser(processor: XdVcsChangeProcessor, commit: GogsCommit): UserResolution {
        // If neither the author nor the committer has an email, the literal "unknown" is looked
        // up. The author name alone is passed and may be null even when a committer email was
        // used.
        val authorEmail = commit.author?.email ?: commit.committer?.email ?: "unknown"
        return resolveUser(
                processor,
                commit.author?.name,
                authorEmail,
                XdNoUserReason.GOGS_NO_USER_FOUND_IN_YOUTRACK,
                XdNoUserReason.GOGS_USER_NOT_UNIQUE,
                XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP)
    }

    /**
     * Each call builds a new GogsRest client from the processor's server URL and SSL key.
     */
    override fun getRest(changesProcessor: XdVcsChangeProcessor): VcsRestClient<*> = GogsRest(changesProcessor.server.url, changesProcessor.server.sslKey)
}
