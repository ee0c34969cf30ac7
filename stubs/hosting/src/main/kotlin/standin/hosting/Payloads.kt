// Stand-in for the hosting services (GitHub, GitLab, Bitbucket Cloud, Bitbucket Server, Gogs,
// Gitea), used to run the plug-in here: the JSON shapes of commits and push payloads, each
// derived from the plug-in class that reads it.
package standin.hosting

/** JSON shapes shared by the REST answers and the push payloads. */
object Shapes {
    /** egit's Commit / CommitUser (GitHub), Gson names in lower_case_with_underscores. */
    fun gitHubUser(c: Commit) = mapOf("name" to c.authorName, "email" to c.authorEmail, "date" to Dates.iso(c.time))

    /** BitBucket20Commit. */
    fun bitbucketCommit(c: Commit) = mapOf(
        "hash" to c.id,
        "type" to "commit",
        "author" to mapOf("raw" to "${c.authorName} <${c.authorEmail}>"),
        "date" to Dates.isoOffset(c.time),
        "message" to c.message
    )

    /** BitbucketStandaloneRepository: the project key of a user's repository is `~user`. */
    fun bitbucketServerRepo(r: Repo) = mapOf(
        "slug" to r.name,
        "id" to r.id,
        "name" to r.name,
        "scmId" to "git",
        "project" to mapOf("id" to r.id, "key" to if (r.userRepo) "~${r.owner}" else r.owner)
    )

    /** GogsCommitter, as Gogs and Gitea send it. */
    fun gogsPerson(c: Commit) = mapOf("name" to c.authorName, "email" to c.authorEmail, "username" to c.authorName)
}

/** The push payload that the plug-in's receiver endpoint for each flavour reads. */
object Payloads {
    private const val NO_COMMIT = "0000000000000000000000000000000000000000"

    /** [old] is the branch head before the push, [pushed] the new commits, oldest first. */
    fun of(server: HostingServer, repo: Repo, branch: String, old: Commit?, pushed: List<Commit>): Any = when (repo.flavour) {
        Flavour.GITHUB -> gitHub(repo, branch, pushed)
        Flavour.GITLAB -> gitLab(server, repo, branch, pushed)
        Flavour.BITBUCKET -> bitbucket(repo, branch, old, pushed, server.truncateAfter)
        Flavour.BITBUCKET_SERVER -> bitbucketServer(repo, branch, old, pushed)
        Flavour.GOGS, Flavour.GITEA -> gogs(repo, branch, pushed)
    }

    /** GitHubPushPayload, read with egit's Gson: the path is `repository.full_name`. */
    private fun gitHub(repo: Repo, branch: String, pushed: List<Commit>) = mapOf(
        "ref" to "refs/heads/$branch",
        "repository" to mapOf("name" to repo.name, "full_name" to repo.path, "owner" to mapOf("login" to repo.owner)),
        "commits" to pushed.map { c ->
            mapOf(
                "id" to c.id,
                "message" to c.message,
                "timestamp" to Dates.iso(c.time),
                "author" to mapOf("name" to c.authorName, "email" to c.authorEmail),
                "committer" to mapOf("name" to c.authorName, "email" to c.authorEmail)
            )
        }
    )

    /** GitLabHookPayload: the path is `project.path_with_namespace`. */
    private fun gitLab(server: HostingServer, repo: Repo, branch: String, pushed: List<Commit>) = mapOf(
        "project_id" to repo.id,
        "ref" to "refs/heads/$branch",
        "project" to mapOf("path_with_namespace" to repo.path),
        "repository" to mapOf("homepage" to "${server.url}/${repo.path}"),
        "commits" to pushed.map { c ->
            mapOf(
                "id" to c.id,
                "message" to c.message,
                "timestamp" to Dates.iso(c.time),
                "author" to mapOf("name" to c.authorName, "email" to c.authorEmail)
            )
        }
    )

    /**
     * BitBucket20HookPayload: commits newest first; a push longer than [truncateAfter] carries only
     * its newest commits and `truncated`, and the plug-in loads the rest from `commits/{branch}`.
     */
    private fun bitbucket(repo: Repo, branch: String, old: Commit?, pushed: List<Commit>, truncateAfter: Int): Any {
        fun state(c: Commit) = mapOf("name" to branch, "type" to "branch", "target" to Shapes.bitbucketCommit(c))
        val newestFirst = pushed.reversed()
        return mapOf(
            "actor" to mapOf("nickname" to repo.login),
            "repository" to mapOf("scm" to "git", "name" to repo.name, "full_name" to repo.path, "is_private" to true),
            "push" to mapOf("changes" to listOf(mapOf(
                "new" to state(pushed.last()),
                "old" to old?.let { state(it) },
                "commits" to newestFirst.take(truncateAfter).map { Shapes.bitbucketCommit(it) },
                "truncated" to (newestFirst.size > truncateAfter)
            )))
        )
    }

    /** BitbucketStandalonePushPayload: refs only; the plug-in loads the commits over REST. */
    private fun bitbucketServer(repo: Repo, branch: String, old: Commit?, pushed: List<Commit>) = mapOf(
        "eventKey" to "repo:refs_changed",
        "date" to Dates.iso(pushed.last().time),
        "actor" to mapOf("name" to pushed.last().authorName, "email" to pushed.last().authorEmail),
        "repository" to Shapes.bitbucketServerRepo(repo),
        "changes" to listOf(mapOf(
            "refId" to "refs/heads/$branch",
            "fromHash" to (old?.id ?: NO_COMMIT),
            "toHash" to pushed.last().id,
            "type" to if (old == null) "ADD" else "UPDATE"
        ))
    )

    /** GogsPushPayload and GiteaPushPayload: the path is `repository.full_name`. */
    private fun gogs(repo: Repo, branch: String, pushed: List<Commit>) = mapOf(
        "ref" to "refs/heads/$branch",
        "repository" to mapOf(
            "id" to repo.id,
            "name" to repo.name,
            "full_name" to repo.path,
            "owner" to mapOf("login" to repo.owner, "full_name" to repo.owner, "email" to "", "username" to repo.owner)
        ),
        "commits" to pushed.map { c ->
            mapOf(
                "id" to c.id,
                "message" to c.message,
                "timestamp" to Dates.iso(c.time),
                "author" to Shapes.gogsPerson(c),
                "committer" to Shapes.gogsPerson(c)
            )
        }
    )
}
