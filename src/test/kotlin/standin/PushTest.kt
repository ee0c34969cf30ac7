package standin

import com.fasterxml.jackson.databind.JsonNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.hosting.HostingMain
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** [push]: pushed commits become VCS changes on the issues their messages mention. */
class PushTest : HostsTest() {
    /**
     * The author e-mail the tests expect the host to resolve to user admin.
     */
    private val admin = "admin@example.com"

    /** A hosting stand-in of its own: the host keeps one server type per server URL. */
    private fun freshHosting() {
        hosting.stop()
        hosting = HostingMain.start(0, 3)
    }

    /** Connects PRJ to [path] on branch dev, with the developers group as committers; gives the hook URL. */
    private fun connectDev(flavour: String, path: String, type: String, repoCredentials: String, credentials: String = repoCredentials): String {
        freshHosting()
        val repo = createRepo(flavour, path, repoCredentials)
        val url = when (flavour) {
            "github", "gitlab" -> "${hosting.url}/$path/tree/dev"
            "bitbucketServer" -> repo.json["webUrl"].asText() + "/browse?at=refs%2Fheads%2Fdev"
            else -> "${hosting.url}/$path/src/dev"
        }
        // For example, GiteaChangesProcessor gives GiteaServer, and
        // BitbucketStandaloneChangesProcessor gives BitbucketStandaloneServer.
        val serverType = if (type == "BitBucketChangesProcessor") "BitBucketServer" else type.replace("ChangesProcessor", "Server")
        val processor = connect(type, url, serverType, credentials).also { assertEquals(200, it.status, it.text) }.json
        // Setting committers to developers is what later keeps the outsider's commit from being
        // stored.
        val update = api("POST", "vcsChangesProcessors/${processor["id"].asText()}", """{"${'$'}type":"$type","committers":{"name":"developers"}}""")
        assertEquals(200, update.status, update.text)
        // The repository must hold exactly one hook, the one this connection registered, and its
        // URL is returned for tests that reuse it.
        return hooks(flavour, path).single()["url"].asText()
    }

    /** Registers one more hook on the hosting stand-in, as its API takes it. */
    private fun addHook(path: String, authorization: String, body: String) {
        val hook = HttpRequest.newBuilder(URI("${hosting.url}/$path")).header("Authorization", authorization)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        assertEquals(201, HttpClient.newHttpClient().send(hook, HttpResponse.BodyHandlers.discarding()).statusCode())
    }

    private fun changes(issue: String, versions: Collection<String>): List<JsonNode> =
        issueChanges(issue).filter { it["version"].asText() in versions }

    /** The pushed commits, once every hook took the push. */
    private fun commits(answer: Answer): List<String> {
        // The push must have succeeded, and every hook delivery must have got 204 from the host's
        // receiver.
        assertTrue(answer.status == 200 && answer.json["deliveries"].all { it["status"].asInt() == 204 }, answer.text)
        return answer.json["commits"].map { it.asText() }
    }

    private fun author(message: String, email: String = admin) = Triple(message, "Author", email)

    /** Pushes commits by a host user, an unknown e-mail and a user outside the committers, then to another branch. */
    private fun checkPush(flavour: String, path: String, type: String, credentials: String, reason: String, unknownName: String = "Stranger",
                          branch: String = "refs/heads/dev", connectionCredentials: String = credentials) {
        connectDev(flavour, path, type, credentials, connectionCredentials)
        // Now is cut to whole seconds, so that a commit date stored with second precision does not
        // fall before the lower bound. For example, 1234 ms becomes 1000.
        val start = System.currentTimeMillis() / 1000 * 1000
        val (known, unknown, outsider) = commits(push(flavour, path, "dev", author("PRJ-1 PRJ-2 OTH-1 $flavour \${revision}"),
            Triple("PRJ-1 $flavour parser", "Stranger", "nobody@example.com"), author("PRJ-1 $flavour outsider", "outsider@example.com")))
        // This commit, on branch other, is expected not to be stored because the connection
        // follows dev.
        val elsewhere = commits(push(flavour, path, "other", author("PRJ-1 $flavour elsewhere")))
        val all = listOf(known, unknown, outsider) + elsewhere

        val stored = changes("PRJ-1", all)
        // Only the known and the unknown author's commits are stored: the outsider is not among
        // the committers, and the other branch is not followed.
        assertEquals(listOf(known, unknown).sorted(), stored.map { it["version"].asText() }.sorted(), "$stored")
        val byVersion = stored.associateBy { it["version"].asText() }
        byVersion.getValue(known).let {
            // The ${revision} in the pushed message appears as the commit's own hash.
            assertEquals("PRJ-1 PRJ-2 OTH-1 $flavour $known", it["message"].asText())
            assertEquals("admin", it["user"].asText())
            assertEquals(branch, it["branch"].asText())
            assertTrue(it["date"].asLong() in start..System.currentTimeMillis(), "$it")
        }
        byVersion.getValue(unknown).let {
            // An unknown author has a JSON null user, which asText renders as null. The reason is
            // the flavour's prefix followed by _NO_USER_FOUND_IN_YOUTRACK. Bitbucket Cloud reports
            // the e-mail as the name and a bare branch name.
            assertEquals(listOf("null", unknownName, "${reason}_NO_USER_FOUND_IN_YOUTRACK", branch),
                listOf(it["user"].asText(), it["vcsUserName"].asText(), it["noUserReason"].asText(), it["branch"].asText()))
        }
        // PRJ-2 is mentioned only by the known author's commit, so it gets exactly one change.
        assertEquals(1, changes("PRJ-2", all).size)
        assertEquals(0, changes("OTH-1", all).size)
    }

    @Test
    fun `a GitHub push is stored once, also when delivered twice, and only for its repository`() {
        checkPush("github", "gh/repo", "GitHubChangesProcessor", "\"token\":\"t1\"", "GITHUB", connectionCredentials = "\"oauthToken\":\"t1\"")
        // the connection's hook URL also on its own repository again and on another repository
        val hookUrl = hooks("github", "gh/repo").single()["url"].asText()
        createRepo("github", "gh/other", "\"token\":\"t1\"")
        for (repo in listOf("gh/repo", "gh/other")) {
            // The same receiver URL is added once more to the connected repository and once to a
            // repository with no connection.
            addHook("api/v3/repos/$repo/hooks", "token t1", """{"config":{"url":"$hookUrl"}}""")
        }
        val twice = push("github", "gh/repo", "dev", author("PRJ-1 twice"))
        // The connected repository now holds two hooks with the same URL, so the push is delivered
        // twice.
        assertEquals(2, twice.json["deliveries"].size())
        // Both deliveries carry the same commit, which is expected to be stored only once.
        assertEquals(1, changes("PRJ-1", commits(twice)).size)
        // A push to the other repository reaches the receiver but is expected to match no
        // connection.
        assertEquals(0, changes("PRJ-1", commits(push("github", "gh/other", "dev", author("PRJ-1 other repository")))).size)
    }

    @Test
    fun `a GitLab push is stored`() = checkPush("gitlab", "gl/repo", "GitLabChangesProcessor", "\"token\":\"t1\"", "GITLAB")

    @Test
    fun `a Bitbucket Cloud push is stored`() = checkPush("bitbucket", "bb/repo", "BitBucketChangesProcessor",
        "\"login\":\"u\",\"password\":\"p\"", "BITBUCKET", unknownName = "nobody@example.com", branch = "dev")

    @Test
    fun `a Bitbucket Server push is stored`() =
        checkPush("bitbucketServer", "BS/repo", "BitbucketStandaloneChangesProcessor", "\"token\":\"t1\"", "BITBUCKET_SERVER")

    @Test
    fun `a Gogs push is stored`() = checkPush("gogs", "go/repo", "GogsChangesProcessor", "\"token\":\"t1\"", "GOGS")

    @Test
    fun `a Gitea push is stored`() = checkPush("gitea", "gt/repo", "GiteaChangesProcessor", "\"token\":\"t1\"", "GITEA")

    @Test
    fun `Bitbucket commits missing from a push are loaded over REST, each once`() {
        connectDev("bitbucket", "bb/long", "BitBucketChangesProcessor", "\"login\":\"u\",\"password\":\"p\"")
        // The second push carries twelve commits. All thirteen must be stored exactly once,
        // including any the hook payload leaves out.
        val cloud = commits(push("bitbucket", "bb/long", "dev", author("PRJ-3 cloud first"))) +
            commits(push("bitbucket", "bb/long", "dev", *(1..12).map { author("PRJ-3 cloud $it") }.toTypedArray()))
        assertEquals(cloud.sorted(), changes("PRJ-3", cloud).map { it["version"].asText() }.sorted())

        // the refs-only payload delivered twice starts two loading jobs
        val hookUrl = connectDev("bitbucketServer", "BL/repo", "BitbucketStandaloneChangesProcessor", "\"token\":\"t1\"")
        // A second hook with the connection's own receiver URL makes each push arrive twice.
        addHook("rest/api/1.0/projects/BL/repos/repo/webhooks", "Bearer t1", """{"url":"$hookUrl"}""")
        val server = commits(push("bitbucketServer", "BL/repo", "dev", author("PRJ-3 server first"))) +
            commits(push("bitbucketServer", "BL/repo", "dev", *(1..12).map { author("PRJ-3 server $it") }.toTypedArray()))
        // Despite the two deliveries and two loading jobs, each commit must be stored once.
        assertEquals(server.sorted(), changes("PRJ-3", server).map { it["version"].asText() }.sorted())
    }

    @Test
    fun `mistaken hook calls get the resource's answers`() {
        val github = connectDev("github", "gh/answers", "GitHubChangesProcessor", "\"token\":\"t1\"", "\"oauthToken\":\"t1\"")
        // A body that is not JSON is rejected with 400.
        assertEquals(400, request("POST", github, "{not json").status)
        val gitea = connectDev("gitea", "gt/answers", "GiteaChangesProcessor", "\"token\":\"t1\"")
        // An unknown apiKey gets 404, while an empty or malformed body under the right key gets
        // 400.
        assertEquals(listOf(404, 400, 400), listOf(request("POST", gitea.substringBefore("apiKey=") + "apiKey=unknown", "{}"),
            request("POST", gitea, ""), request("POST", gitea, "{not json")).map { it.status })
        // The id of the first Gitea server the host lists, whose enabled flag is switched below.
        val first = api("GET", "vcsServers").json.first { it["\$type"].asText() == "GiteaServer" }["id"].asText()
        fun enable(on: Boolean) = assertEquals(200, api("POST", "vcsServers/$first", """{"${'$'}type":"GiteaServer","enabled":$on}""").status)
        enable(false)
        try {
            // While the server is disabled, the receiver answers 403 to an otherwise valid call.
            assertEquals(403, request("POST", gitea, "{}").status)
        } finally {
            // The server is re-enabled even when the assertion fails, since every test in the
            // class shares this host.
            enable(true)
        }
    }
}
