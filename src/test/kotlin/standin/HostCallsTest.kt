package standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.hosting.HostingMain
import standin.hosting.HostingServer
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.math.abs

/** The calls the host makes into the plug-in on its own events (issue 7). */
class HostCallsTest : HostsTest() {
    /** Processor type, server type and credentials of each hosting type; all connections of a type share one server. */
    private val kinds = mapOf(
        "github" to Triple("GitHubChangesProcessor", "GitHubServer", "\"oauthToken\":\"t\""),
        "gitlab" to Triple("GitLabChangesProcessor", "GitLabServer", "\"token\":\"t\""),
        "bitbucket" to Triple("BitBucketChangesProcessor", "BitBucketServer", "\"login\":\"u\",\"password\":\"p\""),
        "bitbucketServer" to Triple("BitbucketStandaloneChangesProcessor", "BitbucketStandaloneServer", "\"token\":\"t\""),
        "gogs" to Triple("GogsChangesProcessor", "GogsServer", "\"token\":\"t\""),
        "gitea" to Triple("GiteaChangesProcessor", "GiteaServer", "\"token\":\"t\""))
    private val extra = HashMap<String, HostingServer>()

    /** The default seed with groups of its own for the group and clone jobs. */
    override fun seedFile(): String = File.createTempFile("calls-seed", ".json").apply {
        deleteOnExit()
        val seed = Answer.mapper.readTree(File("stubs/host/seed.json")) as ObjectNode
        // withArray gives the seed's groups array, creating it if absent, and each name becomes a
        // new group object; startHosts starts the host from this temporary copy, not from the
        // default seed.
        listOf("qa", "reviewers", "idle", "cloners").forEach { seed.withArray("groups").addObject().put("name", it) }
        Answer.mapper.writeValue(this, seed)
    }.path

    @AfterAll
    fun stopExtra() = extra.values.forEach { it.stop() }

    /** GitHub and GitLab share the harness' hosting stand-in under two host names; each other type has one of its own. */
    private fun hostingOf(flavour: String) = if (flavour == "github" || flavour == "gitlab") hosting else extra.getOrPut(flavour) { HostingMain.start(0, 3) }

    private fun base(flavour: String) = if (flavour == "gitlab") "http://127.0.0.1:${hosting.port}" else hostingOf(flavour).url

    /** Creates the repository on its hosting stand-in and a connection of the project to it. */
    private fun conn(flavour: String, path: String, project: String = "PRJ", suffix: String = ""): JsonNode {
        // getValue throws for a flavour outside kinds, so only its six keys work here.
        val (type, serverType, creds) = kinds.getValue(flavour)
        val repoCreds = if (flavour == "bitbucket") creds else "\"token\":\"t\""
        request("POST", "${hostingOf(flavour).url}/standin/repos", """{"flavour":"$flavour","path":"$path",$repoCreds}""").also { assertEquals(201, it.status, it.toString()) }
        // For Bitbucket Server the slash in the path is turned into the project/repository form,
        // so look/bitbucketServer becomes base/projects/look/repos/bitbucketServer/browse; other
        // flavours append path and suffix to the base.
        val url = if (flavour == "bitbucketServer") "${base(flavour)}/projects/${path.replace("/", "/repos/")}/browse" else "${base(flavour)}/$path$suffix"
        // The server URL is the same base for every connection of a flavour, which is how they
        // share one server. The connection's JSON is returned only after a 200 answer, and callers
        // read its id, path and hookId.
        return api("POST", "vcsChangesProcessors", """{"${'$'}type":"$type","project":{"shortName":"$project"},"url":"$url","server":{"${'$'}type":"$serverType","url":"${base(flavour)}"},$creds}""")
            .also { assertEquals(200, it.status, it.toString()) }.json
    }

    private fun hooksOf(flavour: String, path: String) = request("GET", "${hostingOf(flavour).url}/standin/repos/$flavour/$path/hooks").json

    /**
     * True while the host reports the group as in use, as it does for a connection's committers.
     */
    private fun used(group: String) = api("GET", "groups/$group/usages").json["hasUsages"].asBoolean()

    @Test
    fun `a base URL change re-creates the hook of every enabled connection, also where the old one can't be deleted`() {
        val gitHub = conn("github", "base/gh")
        conn("gitlab", "base/gl")
        // the GitHub hook is removed behind the plug-in's back, so its deletion fails
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${hosting.url}/api/v3/repos/base/gh/hooks/${gitHub["hookId"].asText()}"))
            .header("Authorization", "token t").DELETE().build(), HttpResponse.BodyHandlers.discarding())
        // The new base is the host's own address, so re-created hooks point at its receiver path.
        val newBase = "http://127.0.0.1:${host.port}"
        assertEquals(200, api("POST", "notificationsConfig", """{"baseUrl":"$newBase"}""").status)
        for ((flavour, path) in listOf("github" to "base/gh", "gitlab" to "base/gl")) {
            // substringBefore drops the query, such as an apiKey. The one-element list means each
            // repository holds exactly one hook, under the new base, on GitHub too, where the old
            // hook's deletion failed.
            assertEquals(listOf("$newBase/rest/vcsHooksReceiver/$flavour"), hooks(flavour, path).map { it["url"].asText().substringBefore('?') }, flavour)
        }
    }

    @Test
    fun `a commit is looked up by hash through each hosting type's client, and an unknown hash gives 404`() {
        // All six flavours are checked, each with its own repository look/<flavour>.
        for (flavour in kinds.keys) {
            val id = conn(flavour, "look/$flavour")["id"].asText()
            val push = request("POST", "${hostingOf(flavour).url}/standin/repos/$flavour/look/$flavour/push",
                """{"branch":"main","commits":[{"message":"PRJ-2 looked up","authorName":"Dev","authorEmail":"dev@example.com"}]}""").json
            val sha = push["commits"][0].asText()
            val commit = api("GET", "vcsChangesProcessors/$id/commits/$sha").json
            assertEquals(listOf(sha, "PRJ-2 looked up", "dev"), listOf("version", "message", "user").map { commit[it].asText() }, flavour)
            // The commit date, in epoch milliseconds, must lie within ten minutes of now.
            assertTrue(abs(commit["date"].asLong() - System.currentTimeMillis()) < 600_000, "$flavour: $commit")
            // A hash of forty zeros has the shape of a full commit hash, but no push produced it.
            assertEquals(404, api("GET", "vcsChangesProcessors/$id/commits/${"0".repeat(40)}").status, flavour)
        }
    }

    @Test
    fun `a commit hash in an issue links to the commit for a caller who may see the connection, else stays as it was`() {
        // The connection belongs to project OTH, so OTH-1's commit link resolves through it.
        conn("github", "link/repo", "OTH")
        val link = api("GET", "issues/OTH-1/commitLinks/abc123").json
        assertEquals("${hosting.url}/link/repo/commit/abc123", link["link"].asText())
        // User dev is expected to see no link, only the hash as plain text.
        val hidden = api("GET", "issues/OTH-1/commitLinks/abc123", user = "dev").json
        assertEquals(listOf(true, "abc123"), listOf(hidden["link"].isNull, hidden["text"].asText()))
    }

    @Test
    fun `cloning a project copies its Bitbucket, GitLab and GitHub connections disabled, without hook, with their settings`() {
        // The GitHub URL carries /tree/dev, which gives that source a branch specification whose
        // copying is checked below.
        val sources = listOf("github", "gitlab", "bitbucket").map { conn(it, "clone/$it", suffix = if (it == "github") "/tree/dev" else "") }
        // Only the GitHub source gets cloners as committers; the copy is expected to keep that
        // group.
        api("POST", "vcsChangesProcessors/${sources[0]["id"].asText()}", """{"committers":{"name":"cloners"}}""")
        assertEquals(200, api("POST", "projects/PRJ/clone", """{"shortName":"NEW","name":"New"}""").status)
        val copies = api("GET", "vcsChangesProcessors").json.filter { it["project"].asText() == "NEW" }
        for ((flavour, source) in listOf("github", "gitlab", "bitbucket").zip(sources)) {
            // A copy is matched to its source by path and type.
            val copy = copies.single { it["path"] == source["path"] && it["\$type"] == source["\$type"] }
            val same = listOf("branchSpecification", "server")
            // Branch specification and server must equal the source's, and the copy must start
            // disabled with a null hookId.
            assertEquals(same.map { source[it] } + listOf(false, true), same.map { copy[it] } + listOf(copy["enabled"].asBoolean(), copy["hookId"].isNull), flavour)
            // the copied credentials register a hook once the copy is enabled
            assertTrue(api("POST", "vcsChangesProcessors/${copy["id"].asText()}", """{"enabled":true}""").json["enabled"].asBoolean(), flavour)
            // Two hooks are expected on the repository, the source's and the enabled copy's.
            assertEquals(2, hooksOf(flavour, "clone/$flavour").size(), flavour)
        }
        // After the source is deleted, the only connection left that can use cloners is the copy.
        api("DELETE", "vcsChangesProcessors/${sources[0]["id"].asText()}")
        assertTrue(used("cloners"), "the copy keeps the committers group")
    }

    @Test
    fun `merging or deleting a group hands its connections' committers to the other group`() {
        val id = conn("github", "groups/repo")["id"].asText()
        api("POST", "vcsChangesProcessors/$id", """{"committers":{"name":"qa"}}""")
        assertEquals(listOf(true, false), listOf(used("qa"), used("reviewers")))
        // Merging qa into reviewers must move the connection's committers, so reviewers becomes
        // used.
        assertEquals(200, api("POST", "groups/qa/merge?into=reviewers").status)
        assertTrue(used("reviewers"))
        // Deleting reviewers with idle as successor hands the committers on once more.
        assertEquals(200, api("DELETE", "groups/reviewers?successor=idle").status)
        assertTrue(used("idle"))
    }
}
