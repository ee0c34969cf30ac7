// Stand-in for the hosting services (GitHub, GitLab, Bitbucket Cloud, Bitbucket Server, Gogs,
// Gitea), used to run the plug-in here: the REST calls of the plug-in's clients, one class per
// flavour. Each is called with the store locked and the path after its prefix.
package standin.hosting

import java.util.Base64

/** GitHub through egit, under `/api/v3`: `Authorization: token T`. */
class GitHubApi(server: HostingServer) : Api(server) {
    override fun handle(request: Request, path: List<String>): Reply {
        if (path.size < 3 || path[0] != "repos") notFound()
        val repo = store.get(Flavour.GITHUB, "${path[1]}/${path[2]}")
        repo.checkToken(request.auth("token"))
        val rest = path.drop(3)
        return when {
            rest.isEmpty() && request.method == "GET" -> Reply(200, mapOf(
                "id" to repo.id,
                "name" to repo.name,
                "owner" to mapOf("login" to repo.owner),
                "html_url" to "${server.url}/${repo.path}"
            ))
            rest == listOf("hooks") && request.method == "GET" -> paged(request, repo.hooks.map { hook(repo, it) })
            rest == listOf("hooks") && request.method == "POST" -> {
                val json = request.json()
                val url = json["config"]?.text("url") ?: throw HttpError(422, "Validation Failed")
                val events = json["events"]?.map { it.asText() } ?: listOf("push")
                val hook = Hook(store.nextId().toString(), url, json["active"]?.asBoolean() ?: true, events, json.text("name") ?: "web",
                    json["config"]?.text("insecure_ssl") == "1")
                repo.hooks += hook
                Reply(201, hook(repo, hook))
            }
            rest.size == 2 && rest[0] == "hooks" && request.method == "DELETE" -> {
                if (!repo.hooks.removeIf { it.id == rest[1] }) notFound()
                Reply(204)
            }
            rest.size == 2 && rest[0] == "commits" && request.method == "GET" -> {
                val c = repo.commits[rest[1]] ?: notFound()
                val url = "${server.url}/api/v3/repos/${repo.path}/commits/${c.id}"
                Reply(200, mapOf(
                    "sha" to c.id,
                    "url" to url,
                    "commit" to mapOf(
                        "message" to c.message, "author" to Shapes.gitHubUser(c), "committer" to Shapes.gitHubUser(c), "url" to url
                    ),
                    "parents" to listOfNotNull(c.parent).map { mapOf("sha" to it) }
                ))
            }
            else -> notFound()
        }
    }

    /**
     * The hook object carries only part of what GitHub returns; GitHub also sends fields such as
     * type, ping_url, test_url and last_response.
     */
    private fun hook(repo: Repo, hook: Hook) = mapOf(
        "id" to hook.id.toLong(),
        "url" to "${server.url}/api/v3/repos/${repo.path}/hooks/${hook.id}",
        "name" to hook.name,
        "active" to hook.active,
        "events" to hook.events,
        "config" to mapOf("url" to hook.url, "content_type" to "json"),
        "created_at" to Dates.iso(hook.created),
        "updated_at" to Dates.iso(hook.created)
    )

    /** egit's PagedRequest sends page and per_page and follows the Link header's rel="next". */
    private fun paged(request: Request, all: List<Any>): Reply {
        val page = request.int("page", 1).coerceAtLeast(1)
        val perPage = request.int("per_page", 30).coerceIn(1, 100)
        val next = "${server.url}${request.rawPath}?page=${page + 1}&per_page=$perPage"
        // The Link header carries only rel="next"; GitHub also sends rel="last" and, past the
        // first page, rel="first" and rel="prev".
        val headers = if (page * perPage < all.size) mapOf("Link" to "<$next>; rel=\"next\"") else emptyMap()
        return Reply(200, all.drop((page - 1) * perPage).take(perPage), headers)
    }
}

/** GitLab API v4: `PRIVATE-TOKEN: T`; users and groups are the namespaces of its repositories. */
class GitLabApi(server: HostingServer) : Api(server) {
    private val namespaceIds = HashMap<String, Long>()

    override fun handle(request: Request, path: List<String>): Reply {
        val token = request.header("PRIVATE-TOKEN")
        val repos = store.repos.filter { it.flavour == Flavour.GITLAB }
        if (path.firstOrNull() == "projects" && path.size >= 3) {
            // Only a numeric project id is matched here; GitLab also accepts the URL-encoded full
            // path of the project in its place.
            val repo = repos.firstOrNull { it.id.toString() == path[1] } ?: throw HttpError(404, "404 Project Not Found")
            return project(request, repo, path.drop(2))
        }
        if (token == null || repos.none { it.token == token }) throw HttpError(401, "401 Unauthorized")
        val visible = repos.filter { it.token == token }
        val users = repos.filter { !it.groupNamespace }.map { it.owner }.distinctBy { it.lowercase() }
        val groups = repos.filter { it.groupNamespace }
            .flatMap { r -> r.owner.split('/').let { s -> (1..s.size).map { s.take(it).joinToString("/") } } }
            .distinctBy { it.lowercase() }
        return when {
            request.method != "GET" -> notFound()
            // The version is a fixed value; GitLab reports its own version and also a revision
            // field.
            path == listOf("version") -> Reply(200, mapOf("version" to "16.0.0-standin"))
            path == listOf("users") -> Reply(200, users.filter { u -> request.query["username"]?.equals(u, true) ?: true }.map {
                mapOf("id" to id("user", it), "username" to it, "name" to it)
            })
            path.size == 3 && path[0] == "users" && path[2] == "projects" -> {
                val user = users.firstOrNull { id("user", it).toString() == path[1] } ?: throw HttpError(404, "404 User Not Found")
                projects(request, visible.filter { !it.groupNamespace && it.owner.equals(user, true) })
            }
            // Group and project ids are sent as JSON strings here, while GitLab sends them as JSON
            // numbers.
            path == listOf("groups") -> Reply(200, page(request, groups.filter { it.substringAfterLast('/').contains(request.query["search"].orEmpty(), true) }).map { g ->
                mapOf(
                    "id" to id("group", g).toString(),
                    "name" to g.substringAfterLast('/'),
                    "path" to g.substringAfterLast('/'),
                    "full_path" to g,
                    "parent_id" to g.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }?.let { id("group", it).toString() }
                )
            })
            path.size == 3 && path[0] == "groups" && path[2] == "projects" -> {
                val group = groups.firstOrNull { id("group", it).toString() == path[1] || it.equals(path[1], true) }
                    ?: throw HttpError(404, "404 Group Not Found")
                projects(request, visible.filter { it.groupNamespace && it.owner.equals(group, true) })
            }
            else -> notFound()
        }
    }

    private fun project(request: Request, repo: Repo, rest: List<String>): Reply {
        repo.checkToken(request.header("PRIVATE-TOKEN"), "401 Unauthorized")
        return when {
            rest == listOf("hooks") && request.method == "GET" -> Reply(200, repo.hooks.map { hook(it) })
            rest == listOf("hooks") && request.method == "POST" -> {
                val form = if (request.header("Content-Type").orEmpty().startsWith("application/json")) {
                    request.json().fields().asSequence().associate { it.key to it.value.asText() }
                } else {
                    request.form()
                }
                val url = form["url"]?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "url is missing")
                // Only url and push_events are read; GitLab's other event flags and the token
                // field are ignored, and the returned hook carries only id, url and push_events.
                val events = if (form["push_events"] == "false") emptyList() else listOf("push")
                val hook = Hook(store.nextId().toString(), url, events.isNotEmpty(), events, null)
                repo.hooks += hook
                Reply(201, hook(hook))
            }
            rest.size == 2 && rest[0] == "hooks" && request.method == "DELETE" -> {
                if (!repo.hooks.removeIf { it.id == rest[1] }) throw HttpError(404, "404 Not found")
                Reply(204)
            }
            rest.size == 3 && rest[0] == "repository" && rest[1] == "commits" && request.method == "GET" -> {
                val c = repo.commits[rest[2]] ?: throw HttpError(404, "404 Commit Not Found")
                Reply(200, mapOf(
                    "id" to c.id,
                    "message" to c.message,
                    "author_name" to c.authorName,
                    "author_email" to c.authorEmail,
                    "created_at" to Dates.isoMillis(c.time)
                ))
            }
            else -> notFound()
        }
    }

    private fun hook(hook: Hook) = mapOf("id" to hook.id.toLong(), "url" to hook.url, "push_events" to hook.active)

    /** `search` matches part of the project's path; the result is paged by page and per_page. */
    private fun projects(request: Request, repos: List<Repo>) = Reply(200,
        page(request, repos.filter { it.name.contains(request.query["search"].orEmpty(), true) }).map { r ->
            mapOf(
                "id" to r.id.toString(),
                "path" to r.name,
                "path_with_namespace" to r.path,
                "namespace" to r.owner.substringAfterLast('/').let { mapOf("name" to it, "path" to it, "full_path" to r.owner) }
            )
        })

    /**
     * Only the body is paged; GitLab also sets pagination headers such as X-Page, X-Next-Page,
     * X-Total and Link, which are not sent here.
     */
    private fun <T> page(request: Request, all: List<T>): List<T> {
        val perPage = request.int("per_page", 20).coerceIn(1, 100)
        return all.drop((request.int("page", 1).coerceAtLeast(1) - 1) * perPage).take(perPage)
    }

    private fun id(kind: String, path: String): Long = namespaceIds.getOrPut("$kind:${path.lowercase()}") { store.nextId() }
}

/** Bitbucket Cloud API 2.0, under `repositories/{owner}/{name}`: basic login and password. */
class BitbucketApi(server: HostingServer) : Api(server) {
    override fun handle(request: Request, path: List<String>): Reply {
        if (path.size < 3) notFound()
        val repo = store.get(Flavour.BITBUCKET, "${path[0]}/${path[1]}")
        val basic = request.auth("Basic")?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrNull() }
        if (basic == null || basic != "${repo.login}:${repo.password}") throw HttpError(401, "Bad credentials")
        val rest = path.drop(2)
        return when {
            // Each branch carries only its name; Bitbucket Cloud also returns the branch's type,
            // target commit and links.
            request.method == "GET" && rest == listOf("refs", "branches") -> paged(request, repo.branches.keys.map { mapOf("name" to it) })
            request.method == "POST" && rest == listOf("hooks") -> {
                val json = request.json()
                val url = json.text("url") ?: throw HttpError(400, "url is missing")
                val events = json["events"]?.map { it.asText() } ?: listOf("repo:push")
                val hook = Hook(store.newUuid(), url, json["active"]?.asBoolean() ?: true, events, json.text("description"))
                repo.hooks += hook
                Reply(201, hook(hook))
            }
            request.method == "GET" && rest.size == 2 && rest[0] == "hooks" ->
                Reply(200, hook(repo.hooks.firstOrNull { it.id == rest[1] } ?: notFound()))
            request.method == "DELETE" && rest.size == 2 && rest[0] == "hooks" -> {
                if (!repo.hooks.removeIf { it.id == rest[1] }) notFound()
                Reply(204)
            }
            request.method == "GET" && rest.size == 2 && rest[0] == "commit" ->
                Reply(200, Shapes.bitbucketCommit(repo.commits[rest[1]] ?: notFound()))
            request.method == "GET" && rest.size >= 2 && rest[0] == "commits" -> {
                val head = repo.resolve(rest.drop(1).joinToString("/")) ?: notFound()
                paged(request, repo.history(head).map { Shapes.bitbucketCommit(it) })
            }
            else -> notFound()
        }
    }

    private fun hook(hook: Hook) = mapOf(
        "uuid" to hook.id, "description" to hook.name.orEmpty(), "url" to hook.url, "active" to hook.active, "events" to hook.events
    )

    /** BitBucket20Page: page and pagelen, with a `next` link while more remain. */
    private fun paged(request: Request, all: List<Any>): Reply {
        val page = request.int("page", 1).coerceAtLeast(1)
        val pageLen = request.int("pagelen", 10).coerceIn(1, 100)
        val next = if (page * pageLen < all.size) "${server.url}${request.rawPath}?pagelen=$pageLen&page=${page + 1}" else null
        return Reply(200, mapOf(
            "size" to all.size, "page" to page, "pageLen" to pageLen, "next" to next,
            "values" to all.drop((page - 1) * pageLen).take(pageLen)
        ))
    }
}

/** Bitbucket Server REST 1.0, `{projects|users}/{owner}/repos/...`: `Authorization: Bearer T`. */
class BitbucketServerApi(server: HostingServer) : Api(server) {
    /** BitbucketServerErrorContainer, which the client reads the message from. */
    override fun error(message: String): Any = mapOf("errors" to listOf(mapOf("context" to null, "message" to message)))

    override fun handle(request: Request, path: List<String>): Reply {
        // The version and build fields are fixed values; Bitbucket Server reports its own.
        if (path == listOf("application-properties") && request.method == "GET") {
            return Reply(200, mapOf(
                "version" to "8.0.0", "buildNumber" to "8000000", "buildDate" to "0", "displayName" to "Bitbucket Server stand-in"
            ))
        }
        if (path.size < 3 || path[0] !in setOf("projects", "users") || path[2] != "repos") notFound()
        val userRepo = path[0] == "users"
        val owner = path[1].removePrefix("~")
        val owned = store.repos.filter { it.flavour == Flavour.BITBUCKET_SERVER && it.userRepo == userRepo && it.owner.equals(owner, true) }
        val token = request.auth("Bearer")
        if (path.size == 3 && request.method == "GET") {
            if (owned.isEmpty()) throw HttpError(404, "${if (userRepo) "User" else "Project"} $owner does not exist.")
            val visible = owned.filter { it.token == token }
            if (visible.isEmpty()) throw HttpError(401, "Authentication failed. Please check your credentials and try again.")
            return paged(request, visible.map { Shapes.bitbucketServerRepo(it) })
        }
        val repo = owned.firstOrNull { it.name.equals(path.getOrNull(3), true) }
            ?: throw HttpError(404, "Repository $owner/${path.getOrNull(3)} does not exist.")
        if (token != repo.token) throw HttpError(401, "Authentication failed. Please check your credentials and try again.")
        val rest = path.drop(4)
        return when {
            request.method == "GET" && rest == listOf("commits") -> {
                val until = request.query["until"]?.let { repo.resolve(it) } ?: throw noCommit(repo, request.query["until"])
                val exclude = request.query["since"]?.let { since -> repo.history(repo.resolve(since)).map { it.id }.toSet() }.orEmpty()
                paged(request, repo.history(until, exclude).map { commit(it) })
            }
            request.method == "GET" && rest.size == 2 && rest[0] == "commits" ->
                Reply(200, commit(repo.commits[rest[1]] ?: throw noCommit(repo, rest[1])))
            request.method == "POST" && rest == listOf("webhooks") -> {
                val json = request.json()
                val url = json.text("url") ?: throw HttpError(400, "url is missing")
                val events = json["events"]?.map { it.asText() } ?: listOf("repo:refs_changed")
                val hook = Hook(store.nextId().toString(), url, json["active"]?.asBoolean() ?: true, events, json.text("name"))
                repo.hooks += hook
                Reply(201, mapOf("id" to hook.id, "name" to hook.name, "events" to hook.events, "active" to hook.active, "url" to hook.url))
            }
            request.method == "DELETE" && rest.size == 2 && rest[0] == "webhooks" -> {
                if (!repo.hooks.removeIf { it.id == rest[1] }) throw HttpError(404, "Webhook ${rest[1]} does not exist.")
                Reply(204)
            }
            else -> notFound()
        }
    }

    private fun noCommit(repo: Repo, id: String?) = HttpError(404, "Commit '$id' does not exist in repository '${repo.name}'.")

    /** BitbucketStandaloneCommit, with the field names that class declares. */
    private fun commit(c: Commit): Map<String, Any?> {
        val person = mapOf("name" to c.authorName, "email" to c.authorEmail)
        val millis = c.time.toEpochMilli()
        return mapOf(
            "id" to c.id, "message" to c.message,
            "author" to person, "authorTimeStamp" to millis,
            "committer" to person, "committerTimestamp" to millis
        )
    }

    /** BitBucketStandalonePage: start and limit; `nextPageStart` is null on the last page. */
    private fun paged(request: Request, all: List<Any>): Reply {
        val start = request.int("start", 0).coerceAtLeast(0)
        // With no limit given, this stub pages by 10, while Bitbucket Server uses 25.
        val limit = request.int("limit", 10).coerceIn(1, 1000)
        val values = all.drop(start).take(limit)
        val last = start + values.size >= all.size
        return Reply(200, mapOf(
            "size" to values.size, "limit" to limit, "start" to start,
            "isLastPage" to last, "nextPageStart" to if (last) null else start + values.size,
            "values" to values
        ))
    }
}

/** Gogs and Gitea API v1, under `repos/{owner}/{name}`: `Authorization: token T`. */
class GogsApi(server: HostingServer) : Api(server) {
    override fun handle(request: Request, path: List<String>): Reply {
        if (path.size < 4 || path[0] != "repos") notFound()
        val repoPath = "${path[1]}/${path[2]}"
        val repo = store.find(Flavour.GOGS, repoPath) ?: store.get(Flavour.GITEA, repoPath)
        repo.checkToken(request.auth("token"))
        val rest = path.drop(3)
        return when {
            request.method == "GET" && rest == listOf("hooks") -> Reply(200, repo.hooks.map { hook(it) })
            request.method == "POST" && rest == listOf("hooks") -> {
                val json = request.json()
                // Gitea takes hooks of type "gitea" and "gogs", Gogs only "gogs"
                val type = json.text("type")
                // Gogs and Gitea also accept chat hook types such as slack and discord, which get
                // 422 here.
                if (type != "gogs" && !(type == "gitea" && repo.flavour == Flavour.GITEA)) throw HttpError(422, "Invalid hook type")
                val url = json["config"]?.text("url") ?: throw HttpError(422, "Missing config.url")
                val events = json["events"]?.map { it.asText() } ?: listOf("push")
                val hook = Hook(store.nextId().toString(), url, json["active"]?.asBoolean() ?: true, events, type)
                repo.hooks += hook
                Reply(201, hook(hook))
            }
            request.method == "DELETE" && rest.size == 2 && rest[0] == "hooks" -> {
                if (!repo.hooks.removeIf { it.id == rest[1] }) notFound()
                Reply(204)
            }
            request.method == "GET" && repo.flavour == Flavour.GOGS && rest.size == 2 && rest[0] == "commits" -> commit(repo, rest[1])
            request.method == "GET" && repo.flavour == Flavour.GITEA && rest.size == 3 && rest.take(2) == listOf("git", "commits") ->
                commit(repo, rest[2])
            else -> notFound()
        }
    }

    private fun hook(hook: Hook) = mapOf(
        "id" to hook.id, "type" to hook.name, "events" to hook.events, "active" to hook.active,
        "config" to mapOf("url" to hook.url, "content_type" to "json")
    )

    /** GogsCommitResponse / GiteaCommitResponse: the client takes the id from `sha`. */
    private fun commit(repo: Repo, sha: String): Reply {
        val c = repo.commits[sha] ?: notFound()
        val person = Shapes.gogsPerson(c) + ("date" to Dates.iso(c.time))
        return Reply(200, mapOf("sha" to c.id, "commit" to mapOf("message" to c.message, "author" to person, "committer" to person)))
    }
}
