// Stand-in for the hosting services (GitHub, GitLab, Bitbucket Cloud, Bitbucket Server, Gogs,
// Gitea), used to run the plug-in here: the in-memory repositories, commits and hooks.
package standin.hosting

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

enum class Flavour(val key: String) {
    GITHUB("github"), GITLAB("gitlab"), BITBUCKET("bitbucket"), BITBUCKET_SERVER("bitbucketServer"), GOGS("gogs"), GITEA("gitea");

    /** Gogs and Gitea share the `/api/v1` tree, so one path can belong to only one of them. */
    val family: String get() = if (this == GOGS || this == GITEA) "v1" else key

    companion object {
        fun of(key: String?): Flavour = values().firstOrNull { it.key.equals(key, true) }
            ?: throw HttpError(400, "Unknown flavour '$key', expected one of ${values().joinToString { it.key }}")
    }
}

class Commit(
    val id: String,
    val parent: String?,
    val branch: String,
    val message: String,
    val authorName: String,
    val authorEmail: String,
    val time: Instant
)

class Hook(
    val id: String,
    val url: String,
    val active: Boolean,
    val events: List<String>,
    /** GitHub's hook name, Bitbucket's description, Bitbucket Server's name, Gogs' and Gitea's type. */
    val name: String?,
    /** GitHub: deliveries skip the check of the receiver's certificate (config insecure_ssl "1"). */
    val insecureSsl: Boolean = false,
    val created: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
)

class Repo(
    val flavour: Flavour,
    val path: String,
    val id: Long,
    val token: String?,
    val login: String?,
    val password: String?,
    /** GitLab: the namespace is a group (else a user). */
    val groupNamespace: Boolean,
    /** Bitbucket Server: a user's repository (else a project's). */
    val userRepo: Boolean
) {
    val owner: String get() = path.substringBeforeLast('/')
    val name: String get() = path.substringAfterLast('/')
    val commits = HashMap<String, Commit>()
    val branches = LinkedHashMap<String, String>()
    val hooks = mutableListOf<Hook>()

    /** Commits reachable from [head], newest first, stopping at the first one in [exclude]. */
    fun history(head: String?, exclude: Set<String> = emptySet()): List<Commit> =
        generateSequence(head?.let { commits[it] }) { c -> c.parent?.let { commits[it] } }
            .takeWhile { it.id !in exclude }
            .toList()

    /** A branch name, `refs/heads/<name>` or a commit id, to a commit id. */
    fun resolve(ref: String): String? =
        branches[ref] ?: branches[ref.removePrefix("refs/heads/")] ?: ref.takeIf { it in commits }

    /** Stores the commits on top of [branch], oldest first, and returns them in that order. */
    fun push(branch: String, list: List<NewCommit>): List<Commit> = list.map { c ->
        val parent = branches[branch]?.let { commits[it] }
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val time = if (parent != null && parent.time > now) parent.time else now
        val id = sha1("${parent?.id}\n$branch\n${c.authorName} <${c.authorEmail}>\n${time.epochSecond}\n${c.message}")
        Commit(id, parent?.id, branch, c.message, c.authorName, c.authorEmail, time).also {
            commits[id] = it
            branches[branch] = id
        }
    }

    fun checkToken(given: String?, message: String = "Bad credentials") {
        if (given == null || given != token) throw HttpError(401, message)
    }
}

class NewCommit(val message: String, val authorName: String, val authorEmail: String)

class Store {
    val repos = mutableListOf<Repo>()
    private var lastId = 0L

    fun nextId(): Long = ++lastId

    fun newUuid(): String = "{${UUID.randomUUID()}}"

    fun find(flavour: Flavour, path: String): Repo? =
        repos.firstOrNull { it.flavour == flavour && it.path.equals(path, true) }

    fun get(flavour: Flavour, path: String): Repo = find(flavour, path) ?: throw HttpError(404, "Not Found")
}

/** The date forms the clients parse, all in UTC. */
object Dates {
    private fun format(pattern: String) = DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC)
    private val z = format("yyyy-MM-dd'T'HH:mm:ss'Z'")
    private val millisZ = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private val offset = format("yyyy-MM-dd'T'HH:mm:ss'+00:00'")

    /** GitHub (egit's DateFormatter, the push `timestamp`), GitLab hooks, Gogs and Gitea. */
    fun iso(t: Instant): String = z.format(t)

    /** GitLab's REST `created_at`. */
    fun isoMillis(t: Instant): String = millisZ.format(t)

    /** Bitbucket Cloud (`yyyy-MM-dd'T'HH:mm:ssXXX`). */
    fun isoOffset(t: Instant): String = offset.format(t)
}

fun sha1(text: String): String =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

class HttpError(val status: Int, message: String) : RuntimeException(message)
