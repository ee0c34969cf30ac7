package standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import standin.host.Host
import standin.host.HostMain
import standin.hosting.HostingMain
import standin.hosting.HostingServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** An answer of one of the servers: its status and its JSON body, if any. */
class Answer(val status: Int, val text: String) {
    /**
     * An empty body is parsed as the JSON literal null, so json gives a null node instead of
     * failing; by lazy parses at most once.
     */
    val json: JsonNode by lazy { mapper.readTree(text.ifEmpty { "null" }) }
    override fun toString() = "$status $text"

    companion object {
        val mapper = ObjectMapper()
    }
}

/**
 * Starts the host stand-in and the hosting stand-in on free ports for the test class, and talks to
 * them as a user would.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class HostsTest(private val seed: String = "stubs/host/seed.json", private val truncateAfter: Int = 3) {
    /**
     * host and hosting are set in startHosts, hosting first, so seedFile overrides may use hosting
     * but not host.
     */
    lateinit var host: Host
    lateinit var hosting: HostingServer
    private val client = HttpClient.newHttpClient()

    @BeforeAll
    fun startHosts() {
        hosting = HostingMain.start(0, truncateAfter)
        host = HostMain.start(0, seedFile())
    }

    /** The seed file the host starts with. */
    open fun seedFile() = seed

    @AfterAll
    fun stopHosts() {
        host.stop()
        hosting.stop()
    }

    fun request(method: String, url: String, body: String? = null, user: String? = null): Answer {
        // A null body sends no body, yet the JSON content type is set on every request.
        val builder = HttpRequest.newBuilder(URI(url)).method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // X-User is sent only when a user is given, letting a test act as someone else.
        user?.let { builder.header("X-User", it) }
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }

    fun api(method: String, path: String, body: String? = null, user: String? = null) = request(method, "${host.url}/api/$path", body, user)

    fun standin(method: String, path: String, body: String? = null) = request(method, "${hosting.url}/standin/$path", body)

    fun createRepo(flavour: String, path: String, credentials: String, extra: String = "") =
        standin("POST", "repos", """{"flavour":"$flavour","path":"$path",$credentials$extra}""").also { check(it.status == 201) { it } }

    fun push(flavour: String, path: String, branch: String, vararg commits: Triple<String, String, String>) =
        standin("POST", "repos/$flavour/$path/push", Answer.mapper.writeValueAsString(mapOf("branch" to branch,
            "commits" to commits.map { mapOf("message" to it.first, "authorName" to it.second, "authorEmail" to it.third) })))
            .also { userActionJobContainer.awaitIdle() }

    fun hooks(flavour: String, path: String) = standin("GET", "repos/$flavour/$path/hooks").json

    fun connect(type: String, url: String, serverType: String, credentials: String, user: String? = null) =
        api("POST", "vcsChangesProcessors", """{"${'$'}type":"$type","project":{"shortName":"PRJ"},"url":"$url","server":{"${'$'}type":"$serverType","url":"${hosting.url}"},$credentials}""", user)

    fun issueChanges(id: String) = api("GET", "issues/$id").json["vcsChanges"]
}
