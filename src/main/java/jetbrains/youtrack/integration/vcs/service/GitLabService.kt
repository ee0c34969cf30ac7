/*
 * Adapts GitLab webhook payloads to the generic VcsHostingService base. It reads the branch,
 * repository path and commit list from a GitLabHookPayload, turns each GitLabCommit into a
 * GitLabChangeDTO and matches commit authors to users, with GitLab-specific reasons when no user
 * is found. Missing optional payload parts become empty values, or a logged error and null, rather
 * than exceptions.
 */
package jetbrains.youtrack.integration.vcs.service

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.dtos.GitLabChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.gitlab.GitLabCommit
import jetbrains.youtrack.integration.vcs.rest.gitlab.GitLabHookPayload
import jetbrains.youtrack.integration.vcs.rest.gitlab.GitLabRestV4
import org.springframework.stereotype.Service

@Service("gitLabService")
class GitLabService : VcsHostingService<GitLabHookPayload, GitLabCommit>() {
    override val integrationType: String
        get() = "GitLab"

    /**
     * A payload without a ref gives an empty branch name instead of null.
     */
    override fun getBranch(payload: GitLabHookPayload): String {
        val ref = payload.ref
        return ref ?: ""
    }

    override fun getRepositoryPath(payload: GitLabHookPayload, processor: XdVcsChangeProcessor): String? {
        return when {
            // When both objects are present the project wins; the error branch runs only when
            // neither is.
            payload.repository != null || payload.project != null -> when {
                payload.project != null -> {
                    payload.project?.pathWithNamespace
                }
                else -> {
                    // The last two segments of the homepage URL form "namespace/name"
                    val splitPath = payload.repository?.homepage?.split("/")
                            ?.filter { it.isNotEmpty() } ?: listOf()
                    // A missing homepage becomes an empty list above, so it also ends up here and
                    // is logged as null.
                    if (splitPath.size < 2) {
                        processor.logError("Repository homepage path is too short: ${payload.repository?.homepage}")
                        null
                    } else {
                        // For example, a homepage ending in /group/app gives group/app; earlier
                        // segments such as the host are dropped.
                        splitPath[splitPath.size - 2] + "/" + splitPath[splitPath.size - 1]
                    }
                }
            }

            else -> {
                processor.logError("Repository is not set in GitLab payload for project: ${payload.projectId} , ref: ${payload.ref}")
                null
            }
        }
    }

    /**
     * A push without a commits list gives an empty list.
     */
    override fun getCommits(payload: GitLabHookPayload): List<GitLabCommit> = payload.commits ?: listOf()

    override fun createDto(commit: GitLabCommit, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO {
        return GitLabChangeDTO(null, userResolution.user, userResolution.noUserReason, commit, processor)
    }

    override fun toDto(change: XdVcsChange): GitLabChangeDTO {
        return GitLabChangeDTO().apply {
            tweakChangeDto(change, this)
            // id is assigned after tweakChangeDto, from the version stored on the change.
            id = change.version
        }
    }

    override fun getVersion(commit: GitLabCommit): String = commit.id

    override fun resolveUser(processor: XdVcsChangeProcessor, commit: GitLabCommit): UserResolution =
            if (commit.authorName == null) {
                // Without an author name there is nothing to match, so both user and name stay
                // null.
                UserResolution(null, null, XdNoUserReason.GITLAB_NO_USER_INFO_PROVIDED)
            } else {
                val email = commit.authorEmail
                // A named author without an email keeps the name in the resolution but gets no
                // user.
                if (email == null) {
                    UserResolution(null, commit.authorName, XdNoUserReason.GITLAB_NO_EMAIL)
                } else {
                    // The inherited lookup runs only when both name and email are present, and it
                    // gets the GitLab not-found and not-unique reasons plus the shared
                    // committers-group reason.
                    resolveUser(
                            processor,
                            commit.authorName,
                            email,
                            XdNoUserReason.GITLAB_NO_USER_FOUND_IN_YOUTRACK,
                            XdNoUserReason.GITLAB_USER_NOT_UNIQUE,
                            XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP)
                }
            }

    /**
     * A new GitLabRestV4 client is built on every call from the processor's server URL and SSL
     * key.
     */
    override fun getRest(changesProcessor: XdVcsChangeProcessor): VcsRestClient<*> =
            GitLabRestV4(changesProcessor.server.url, changesProcessor.server.sslKey)
}
