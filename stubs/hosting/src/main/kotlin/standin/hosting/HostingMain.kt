// Stand-in for the hosting services (GitHub, GitLab, Bitbucket Cloud, Bitbucket Server, Gogs,
// Gitea), used to run the plug-in here. It is not any of those services: it serves only the
// calls that the plug-in's REST clients (vcs/rest/**) make, in the shapes their classes read.
//
// Start: mvn -q exec:java -Dexec.mainClass=standin.hosting.HostingMain -Dhosting.port=8091
//   hosting.port          port on localhost (default 8091, 0 = any free port)
//   hosting.truncateAfter Bitbucket Cloud pushes longer than this are sent truncated (default 5)
// In the same JVM: val hosting = HostingMain.start(port = 0, truncateAfter = 5)
//   hosting.port, hosting.url ("http://localhost:PORT"), hosting.stop()
//
// Control endpoints (JSON in and out):
//   POST /standin/repos
//     {"flavour": "github|gitlab|bitbucket|bitbucketServer|gogs|gitea", "path": "owner/repo",
//      "token": "...",                          (all but bitbucket)
//      "login": "...", "password": "...",       (bitbucket)
//      "namespace": "user|group",               (gitlab; default user for owner/repo, else group)
//      "kind": "project|user"}                  (bitbucketServer; default project)
//     -> 201 {"flavour", "path", "id", "namespace"?, "kind"?, "webUrl"}; 409 if the path is taken
//   POST /standin/repos/{flavour}/{path}/push
//     {"branch": "main", "commits": [{"message": "PRJ-1 fix", "authorName": "..", "authorEmail": ".."}]}
//     -> 200 {"commits": ["<id>", ...], "deliveries": [{"hookId", "url", "status", "error"?}]}
//     Commits are stored oldest first on top of the branch (a new branch starts empty); then the
//     flavour's push payload is POSTed to each active hook (status 0 and "error" when it failed).
//   GET /standin/repos/{flavour}/{path}/hooks
//     -> 200 [{"id", "url", "active", "events", "name", "insecureSsl"}]
//
// Served for the clients (credentials are checked on each call: 401 when wrong, 404 for an
// unknown repository, hook or commit):
//   GitHub (egit)      /api/v3/repos/{o}/{r}[/hooks[/{id}] | /commits/{sha}]     Authorization: token T
//   GitLab             /api/v4/version | users[/{id}/projects] | groups[/{id}/projects]
//                      | projects/{id}/hooks[/{id}] | projects/{id}/repository/commits/{sha}  PRIVATE-TOKEN: T
//   Bitbucket Cloud    /api/2.0/repositories/{o}/{r}/hooks[/{uuid}] | commit/{h} | commits/{branch}
//                      | refs/branches                                            Basic login:password
//   Bitbucket Server   /rest/api/1.0/application-properties
//                      | {projects|users}/{owner}/repos[/{slug}/commits[/{id}] | /webhooks[/{id}]]
//                                                                                 Authorization: Bearer T
//   Gogs, Gitea        /api/v1/repos/{o}/{r}/hooks[/{id}] | commits/{sha} (Gogs) | git/commits/{sha} (Gitea)
//                                                                                 Authorization: token T
// Paging: GitHub page/per_page (Link rel="next"), GitLab page/per_page, Bitbucket Cloud
// page/pagelen (default 10, "next" link), Bitbucket Server start/limit (default 10,
// isLastPage/nextPageStart).
package standin.hosting

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object HostingMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(
            port = System.getProperty("hosting.port", "8091").toInt(),
            truncateAfter = System.getProperty("hosting.truncateAfter", "5").toInt()
        )
        println("Hosting stand-in serving on ${server.url}")
    }

    fun start(port: Int = 0, truncateAfter: Int = 5): HostingServer = HostingServer(port, truncateAfter)
}

val mapper: ObjectMapper = jacksonObjectMapper()

class HostingServer internal constructor(port: Int, truncateAfter: Int) {
    internal val truncateAfter = truncateAfter.coerceAtLeast(1)
    internal val store = Store()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val control = Control(this)
    private val apis = listOf(
        listOf("standin") to control,
        listOf("api", "v3") to GitHubApi(this),
        listOf("api", "v4") to GitLabApi(this),
        listOf("api", "2.0", "repositories") to BitbucketApi(this),
        listOf("rest", "api", "1.0") to BitbucketServerApi(this),
        listOf("api", "v1") to GogsApi(this)
    )

    val port: Int get() = http.address.port
    val url: String get() = "http://localhost:$port"

    init {
        http.createContext("/") { exchange -> exchange.use { serve(it) } }
        http.executor = executor
        http.start()
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it.replace("+", "%2B")) }
        val (prefix, api) = apis.firstOrNull { (prefix, _) -> segments.take(prefix.size) == prefix } ?: (emptyList<String>() to null)
        val reply = try {
            val request = Request(exchange, String(exchange.requestBody.readAllBytes(), Charsets.UTF_8))
            val path = segments.drop(prefix.size)
            when (api) {
                null -> throw HttpError(404, "Not Found")
                // the control endpoints lock the store themselves, so that deliveries run unlocked
                control -> api.handle(request, path)
                else -> synchronized(store) { api.handle(request, path) }
            }
        } catch (e: HttpError) {
            Reply(e.status, (api ?: control).error(e.message ?: ""))
        } catch (e: JsonProcessingException) {
            Reply(400, (api ?: control).error("Invalid JSON: ${e.originalMessage}"))
        } catch (e: Exception) {
            Reply(500, (api ?: control).error(e.toString()))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            val bytes = mapper.writeValueAsBytes(reply.body)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}

class Request(exchange: HttpExchange, val body: String) {
    val method: String = exchange.requestMethod
    val rawPath: String = exchange.requestURI.rawPath
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    private val headers: Headers = exchange.requestHeaders

    fun header(name: String): String? = headers.getFirst(name)

    /** The credentials after `Authorization: <scheme> `, or null. */
    fun auth(scheme: String): String? =
        header("Authorization")?.takeIf { it.startsWith("$scheme ", ignoreCase = true) }?.substring(scheme.length + 1)?.trim()

    fun json(): JsonNode = if (body.isBlank()) mapper.createObjectNode() else mapper.readTree(body)

    fun form(): Map<String, String> = parseForm(body)

    fun int(name: String, default: Int): Int = query[name]?.toIntOrNull() ?: default

    companion object {
        fun parseForm(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
    }
}

class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

abstract class Api(protected val server: HostingServer) {
    protected val store: Store get() = server.store

    abstract fun handle(request: Request, path: List<String>): Reply

    /** The error body; most clients read only the status. */
    open fun error(message: String): Any = mapOf("message" to message)

    protected fun notFound(): Nothing = throw HttpError(404, "Not Found")
}

class Control(server: HostingServer) : Api(server) {
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build()

    override fun handle(request: Request, path: List<String>): Reply {
        if (path.firstOrNull() != "repos") notFound()
        return when {
            path.size == 1 && request.method == "POST" -> create(request.json())
            path.size >= 4 && path.last() == "push" && request.method == "POST" ->
                push(Flavour.of(path[1]), path.subList(2, path.size - 1).joinToString("/"), request.json())
            path.size >= 4 && path.last() == "hooks" && request.method == "GET" -> synchronized(store) {
                val repo = store.get(Flavour.of(path[1]), path.subList(2, path.size - 1).joinToString("/"))
                Reply(200, repo.hooks.map {
                    mapOf("id" to it.id, "url" to it.url, "active" to it.active, "events" to it.events, "name" to it.name, "insecureSsl" to it.insecureSsl)
                })
            }
            else -> notFound()
        }
    }

    private fun create(json: JsonNode): Reply {
        val flavour = Flavour.of(json.text("flavour"))
        val path = json.text("path")?.trim('/') ?: throw HttpError(400, "path is missing")
        val segments = path.split('/')
        val group = flavour == Flavour.GITLAB && (json.text("namespace") ?: if (segments.size > 2) "group" else "user") == "group"
        val userRepo = flavour == Flavour.BITBUCKET_SERVER && json.text("kind") == "user"
        if (segments.any { it.isEmpty() } || segments.size < 2 || segments.size > 2 && !group) {
            throw HttpError(400, "path must be owner/name${if (flavour == Flavour.GITLAB) " (or group/.../name)" else ""}")
        }
        val (token, login, password) = Triple(json.text("token"), json.text("login"), json.text("password"))
        if (flavour == Flavour.BITBUCKET && (login == null || password == null)) throw HttpError(400, "login and password are required")
        if (flavour != Flavour.BITBUCKET && token == null) throw HttpError(400, "token is required")
        val repo = synchronized(store) {
            if (store.repos.any { it.flavour.family == flavour.family && it.path.equals(path, true) }) {
                throw HttpError(409, "${flavour.key} repository $path exists")
            }
            val namespace = segments.first()
            val otherKind = store.repos.any {
                it.flavour == Flavour.GITLAB && it.path.substringBefore('/').equals(namespace, true) && it.groupNamespace != group
            }
            if (flavour == Flavour.GITLAB && otherKind) {
                throw HttpError(409, "GitLab namespace $namespace is already a ${if (group) "user" else "group"}")
            }
            Repo(flavour, path, store.nextId(), token, login, password, group, userRepo).also { store.repos += it }
        }
        val webUrl = if (flavour == Flavour.BITBUCKET_SERVER) {
            "${server.url}/${if (userRepo) "users" else "projects"}/${repo.owner}/repos/${repo.name}"
        } else {
            "${server.url}/$path"
        }
        return Reply(201, listOfNotNull(
            "flavour" to flavour.key, "path" to path, "id" to repo.id,
            ("namespace" to if (group) "group" else "user").takeIf { flavour == Flavour.GITLAB },
            ("kind" to if (userRepo) "user" else "project").takeIf { flavour == Flavour.BITBUCKET_SERVER },
            "webUrl" to webUrl
        ).toMap())
    }

    private fun push(flavour: Flavour, path: String, json: JsonNode): Reply {
        val branch = (json.text("branch") ?: "main").removePrefix("refs/heads/")
        val commits = json["commits"]?.map {
            NewCommit(
                it.text("message") ?: throw HttpError(400, "each commit needs a message"),
                it.text("authorName") ?: "Stand-in Author",
                it.text("authorEmail") ?: ""
            )
        }.orEmpty()
        if (commits.isEmpty()) throw HttpError(400, "commits are missing")
        val (pushed, deliveries) = synchronized(store) {
            val repo = store.get(flavour, path)
            val old = repo.branches[branch]?.let { repo.commits[it] }
            val pushed = repo.push(branch, commits)
            val payload = mapper.writeValueAsString(Payloads.of(server, repo, branch, old, pushed))
            pushed to repo.hooks.filter { it.active }.map { it to payload }
        }
        val results = deliveries.map { (hook, payload) -> deliver(hook, payload) }
        return Reply(200, mapOf("commits" to pushed.map { it.id }, "deliveries" to results))
    }

    /** POSTs the payload to the hook's URL when it is on this machine. */
    private fun deliver(hook: Hook, payload: String): Map<String, Any?> {
        val result = mapOf("hookId" to hook.id, "url" to hook.url)
        return try {
            val uri = URI(hook.url)
            if (uri.host !in setOf("localhost", "127.0.0.1", "[::1]")) {
                return result + mapOf("status" to 0, "error" to "not a localhost address")
            }
            val post = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(300))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build()
            result + ("status" to client.send(post, HttpResponse.BodyHandlers.discarding()).statusCode())
        } catch (e: Exception) {
            result + mapOf("status" to 0, "error" to e.toString())
        }
    }
}

fun JsonNode.text(name: String): String? = get(name)?.takeIf { !it.isNull }?.asText()

fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
