/*
 * Wraps the GitLab REST API so that a VCS changes processor can be linked to a GitLab project.
 * createHook is the entry point for setup: if the processor has no project id yet, it resolves one
 * from the repository path through getRepoId. getRepoId tries a user-owned lookup first, then a
 * group lookup, and uses findProject with a paged fallback. The id is then stored on the
 * processor, and a push webhook is posted. Every request starts from the shared wr target plus
 * apiPrefix and goes through addHeaders for the token. The commit lookups and ping read the stored
 * id, so they rely on createHook having run.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.Response

import jetbrains.charisma.misc.DocumentationLink
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.github.gitLabService
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.JerseyClientExceptionWrapper
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.buildWebTarget
import jetbrains.youtrack.integration.vcs.rest.getCommit
import jetbrains.youtrack.integration.vcs.rest.getStandardHeaders

internal open class GitLabRest(url: String, sslKey: XdStorageEntry?) : VcsRestClient<XdGitLabChangesProcessor>(url, sslKey) {
    /**
     * Open, so a subclass can change the API version used in every request path below, since all
     * of them are built from this prefix.
     */
    protected open val apiPrefix: String get() = "api/v3"

    /**
     * Base target built once from the server url and optional SSL entry; each request appends its
     * own path to it.
     */
    protected var wr = buildWebTarget(url, sslKey)

    /**
     * Resolves a repository path such as "owner/app" or "grp/sub/app" to a GitLab project id, or
     * returns null when nothing matches.
     */
    private fun getRepoId(token: String?, path: String): String? {
        val pathSegments = path.split("/")

        var project: GitLabProject? = null
        // Only a two-segment path can belong to a user; deeper paths are treated as nested groups
        // straight away.
        if (pathSegments.size == 2) {
            try {
                logger.info { "Trying to retrieve $path as a user owned project" }
                val username = pathSegments.first()
                val target = wr.path("$apiPrefix/users").queryParam("username", username)
                val builder = addHeaders(target, token)
                val users = get(builder, GitLabUsers::class.java)
                // Exactly one matching user is required; zero or several users fall through to the
                // group lookup.
                if (users.isEmpty()) {
                    logger.info { "Retrieved users set is empty; seems to be a group repository" }
                } else if (users.size > 1) {
                    logger.info { "Retrieved more than one users with username $username" }
                } else {
                    val userId = users.first().id
                    val userProjectsWebTarget = wr.path("$apiPrefix/users/$userId/projects")
                    project = findProject(userProjectsWebTarget, path, pathSegments.last(), token)
                }
            } catch(e: Exception) {
                // Every failure here is logged and swallowed, so the group attempt below still
                // runs.
                if (e is JerseyClientExceptionWrapper && e.code == Response.Status.NOT_FOUND.statusCode) {
                    logger.info { "Received 404, thus $path seems to be a group project" }
                } else {
                    logger.info(e) { "Received an unknown error will try to treat $path as a group project" }
                }
            }
        }
        if (project != null) {
            return project.id
        }

        logger.info { "Trying to retrieve $path as a group owned project" }
        logger.info { "First trying to get group id" }

        // couple of extra rest calls to retrieve group/project parent relation
        val groupId = try {
            logger.info { "Trying to retrieve $path as a group owned project, by getting group id" }

            // For "grp/sub/app" this gives groupFullPath "grp/sub" and groupPath "sub". For a
            // one-segment path, last() throws, the catch below handles it, and groupId becomes
            // null.
            val groupFullPath = pathSegments.dropLast(1).joinToString("/")
            val groupPath = pathSegments.dropLast(1).last()
            val target = wr.path("$apiPrefix/groups").let {
                addCommonSearchParams(it, groupPath)
            }

            val builder = addHeaders(target, token)

            val gitlabGroups = get(builder, GitLabGroups::class.java)
            logger.info { "Desired group path is '${groupPath}' and fullPath is '${groupFullPath}'" }
            logger.info { "Retrieved a whole lot of ${gitlabGroups.size} groups infos" }

            // Both the full path and the last segment must match, because the search returns every
            // group whose name contains the text, at any nesting level.
            gitlabGroups.find { it.fullPath == groupFullPath && it.path == groupPath }?.apply {
                logger.info { "Found group owning a project with id $id" }
            }?.id
        } catch (e: Exception) {
            logger.info(e) {"Failed to find group in gitlab by ${pathSegments.dropLast(1).joinToString("/")}"}
            null
        }

        try {
            // as group id is located with similar query we could just use full path which would act as a root group
            // even if this group is actually nested
            val groupFullName = groupId ?: pathSegments.dropLast(1).joinToString("%2F")

            val groupsWebTarget = wr.path("$apiPrefix/groups/$groupFullName/projects")
            project = findProject(groupsWebTarget, path, pathSegments.last(), token)
        } catch(e: Exception) {
            logger.info(e) { "Received an error while trying to retrieve $path as a group project" }
            // Only HTTP errors from the client are rethrown; any other error leaves project null,
            // and the caller reports the path as not a GitLab repository.
            if (e is JerseyClientExceptionWrapper) {
                throw e
            }
        }

        return project?.id
    }

    /**
     * Searches the given listing by project slug and keeps only the project whose
     * path_with_namespace equals projectPath, ignoring case.
     */
    private fun findProject(target: WebTarget, projectPath: String, projectSlug: String, token: String?): GitLabProject? {
        val builder = addHeaders(addCommonSearchParams(target, projectSlug), token)

        val glps = get(builder, GitLabProjects::class.java)
        logger.info { "Retrieved a whole lot of ${glps.size} project infos" }

        var project = glps.find { it.path_with_namespace.equals(projectPath, true) }

        // When the slug is one or two characters and the search found nothing, the whole listing
        // is walked page by page without the search filter.
        if (project == null && projectSlug.length in 1..2) {
            project = bruteForceProjectWithShortPath(target, projectPath, token)
        }

        if (project == null) {
            logger.error { "Found no project matching $projectPath among retrieved" }
        }

        return project
    }

    /**
     * Requests pages of 100 from page 1 upward. It stops at the first match, or at an empty or
     * null page, in which case it returns null.
     */
    private fun bruteForceProjectWithShortPath(target: WebTarget, projectPath: String, token: String?): GitLabProject? {
        var page = 1
        fun loadProjects(page: Int): GitLabProjects? {
            val target1 = target.queryParam("simple", "true").queryParam("per_page", "100").queryParam("page", page.toString())

            val builder = addHeaders(target1, token)

            return get(builder, GitLabProjects::class.java)
        }

        var projects = loadProjects(page)
        while (projects != null && projects.isNotEmpty()) {
            val project = projects.find { it.path_with_namespace.equals(projectPath, true) }
            if (project != null) {
                return project
            }
            projects = loadProjects(++page)
        }

        return null
    }

    /**
     * Adds the search text, simple mode and a page size of 100; both group and project searches
     * use it.
     */
    fun addCommonSearchParams(wt: WebTarget, search: String): WebTarget {
        return wt.queryParam("search", search).queryParam("simple", "true").queryParam("per_page", "100")
    }

    /**
     * Passes the request as a lambda to the shared getCommit helper, with the project id and hash.
     */
    private fun getCommit(token: String?, projectId: String, hash: String): GitLabCommit? {
        return getCommit(projectId, hash) {
            val target = wr.path("$apiPrefix/projects/$projectId/repository/commits/$hash")
            val builder = addHeaders(target, token)
            get(builder, GitLabCommit::class.java)
        }
    }

    /**
     * Adds the token as the PRIVATE-TOKEN header on top of the standard headers; every call in
     * this class builds its request through here.
     */
    protected fun addHeaders(wr: WebTarget, token: String?): Invocation.Builder {
        val builder = wr.getStandardHeaders()
        return builder.header("PRIVATE-TOKEN", token)
    }

    /**
     * The project id is resolved and written onto the processor only when missing, so later calls
     * reuse it. The hook is posted form-encoded with push events enabled and a receiver URL
     * carrying hookReceiverId. The new hook's id is returned as a string.
     */
    override fun createHook(changesProcessor: XdGitLabChangesProcessor, hookReceiverId: String): String {
        try {
            changesProcessor.apply {
                if (this.id == null) {
                    val token = this.token
                    val path = this.path
                    if (path == null) throw IllegalArgumentException("No url for changes processor")
                    // A path that resolves to no project becomes a localized user-facing error.
                    this.id = getRepoId(token, path) ?: throw LocalizedLogicException(LocalizationObject("GitLabChangesProcessor.The_specified_URL_does_not_point_to_a_GitLab_repository"))
                }
            }
            val url = "$landingUrl/rest/vcsHooksReceiver/gitlab?apiKey=$hookReceiverId"
            val target = wr.path("$apiPrefix/projects/${changesProcessor.id}/hooks")
            val builder = addHeaders(target, changesProcessor.token)
            val entity = Entity.entity("push_events=true&url=" + url, "application/x-www-form-urlencoded")
            return post(builder, entity, GitLabHook::class.java).id.toString()
        } catch (e: JerseyClientExceptionWrapper) {
            // Only client HTTP errors are mapped here. 422 adds a documentation link, 404 asks the
            // user to check the URL and access rights, and any other code passes on the server
            // message.
            when (e.code) {
                422 -> throw LocalizedLogicException(LocalizationObject("GitLabChangesProcessor.Received_the_following_error_when_creating_a_hook_{0}_The_most_probable_reason_is_described_{1}",
                        arrayOf(e.localizedMessage,
                                BaseHtmlStringUtil.html(localizer.localizedMsg("GitLabChangesProcessor.{0}here{1}", arrayOf("<a href='${DocumentationLink.ROOT.getUrl()}/Integration-with-GitLab.html#422-unprocessable-entity' class=\"ring-link\">", "</a>")))
                        )
                ))
                404 -> throw LocalizedLogicException(LocalizationObject("GitLabChangesProcessor.Received_{0}_from_GitLab_server_Please_make_sure_the_URL_is_correct_and_the_user_has_access_to_the_repository", arrayOf("NOT_FOUND")))
                else -> throw LocalizedLogicException(LocalizationObject("GitLabChangesProcessor.Received_the_following_error_when_creating_a_hook_{0}", arrayOf(e.localizedMessage)))
            }

        }

    }

    override fun deleteHook(changesProcessor: XdGitLabChangesProcessor, creds: CredentialsDto) {
        // Uses the token from the given credentials rather than the processor's own token.
        val target = wr.path("$apiPrefix/projects/${changesProcessor.id}/hooks/${changesProcessor.hookId}")
        val builder = addHeaders(target, creds.token)
        delete(builder)
    }

    /**
     * Returns null when the commit lookup gives null; otherwise the result is converted through
     * gitLabService.toDto.
     */
    override fun getCommit(changesProcessor: XdGitLabChangesProcessor, hash: String): CommonChangeDTO? {
        val id = changesProcessor.id
        if (id != null) {
            return getCommit(changesProcessor.token, id, hash)?.run {
                gitLabService.toDto(changesProcessor, this, false)
            }
        } else {
            throw IllegalArgumentException("No project id is available, nowhere to add")
        }
    }

    override fun isCommitThere(changesProcessor: XdGitLabChangesProcessor, hash: String): Boolean {
        val token = changesProcessor.token
        // Fails with a NullPointerException if the project id has not been resolved yet.
        val id = changesProcessor.id!!
        return getCommit(token, id, hash) != null
    }

    /**
     * Lists the project's hooks and discards the result; the only effect is whether the request
     * throws.
     */
    override fun ping(changesProcessor: XdGitLabChangesProcessor) {
        val target = wr.path("$apiPrefix/projects/${changesProcessor.id}/hooks")
        val builder = addHeaders(target, changesProcessor.token)
        get(builder, object : GenericType<List<GitLabHook?>?>() {})
    }
}
