/*
 * Drives the REST API end to end against a hosting server started by the tests. Each test connects
 * projects to repositories, then checks the stored processors and servers together with the
 * webhooks the hosting server reports. Helpers wrap the repeated request shapes: ok insists on
 * status 200 and returns the JSON, update posts a processor change, and refused checks a status
 * and an error key. Tests that count or compare hooks first call freshHosting, so servers and
 * hooks left by earlier tests cannot interfere.
 */
package standin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.hosting.HostingMain

/** [connect]: connecting a project to a repository, changing and removing the connection, editing and deleting servers. */
class ConnectTest : HostsTest() {
    /**
     * The literal JSON key "$type". The backslash stops Kotlin from reading $type as a string
     * template.
     */
    private val type = "\$type"

    /** A hosting stand-in of its own: the host keeps one server type per server URL. */
    private fun freshHosting() {
        hosting.stop()
        hosting = HostingMain.start(0, 3)
    }

    /**
     * The response text serves as the assertion message, so a failure shows the server's own
     * error.
     */
    private fun ok(answer: Answer) = answer.also { assertEquals(200, it.status, it.text) }.json

    /**
     * Builds a partial body: the $type discriminator of the processor plus only the given fields.
     */
    private fun update(id: String, processorType: String, fields: String, user: String? = null) =
        api("POST", "vcsChangesProcessors/$id", """{"$type":"$processorType",$fields}""", user)

    private fun hookUrls(flavour: String, path: String) = hooks(flavour, path).map { it["url"].asText() }

    /**
     * A substring check, so the error message may carry more text around the key.
     */
    private fun refused(status: Int, key: String, answer: Answer) {
        assertEquals(status, answer.status, answer.text)
        assertTrue(key in answer.json["error"].asText(), answer.text)
    }

    /**
     * receiver names the hook receiver path and defaults to the flavour. kind is passed on when
     * the repository is created and is empty in most cases.
     */
    private class Case(val flavour: String, val repo: String, val processorType: String, val url: String, val path: String,
                       val branch: String?, val receiver: String = flavour, val kind: String = "")

    @Test
    fun `a connection of each type parses its URL, finds or creates its server and registers a hook`() {
        /**
         * Each case pairs a browser URL with the path and branch specification it should yield. A
         * branch segment becomes "+:" plus the branch. GitHub, GitLab and Bitbucket Server add a
         * refs/heads/ prefix, but Bitbucket Cloud and Gogs do not. A URL with no branch gives
         * null, and so does gt/repo/src/master.
         */
        val cases = listOf(
            Case("github", "gh/repo", "GitHubChangesProcessor", "gh/repo/tree/dev", "gh/repo", "+:refs/heads/dev"),
            Case("gitlab", "gl/repo", "GitLabChangesProcessor", "gl/repo/tree/dev", "gl/repo", "+:refs/heads/dev"),
            Case("gitlab", "grp/sub/repo", "GitLabChangesProcessor", "grp/sub/repo", "grp/sub/repo", null),
            Case("bitbucket", "bb/repo", "BitBucketChangesProcessor", "bb/repo/src/dev", "bb/repo", "+:dev", "bitbucket20"),
            Case("bitbucketServer", "bs/repo", "BitbucketStandaloneChangesProcessor", "projects/bs/repos/repo/browse?at=refs%2Fheads%2Fdev",
                "bs/repo", "+:refs/heads/dev"),
            Case("bitbucketServer", "jane/tool", "BitbucketStandaloneChangesProcessor", "scm/~jane/tool.git", "jane/tool", null, kind = ",\"kind\":\"user\""),
            Case("gogs", "go/repo", "GogsChangesProcessor", "go/repo/src/dev", "go/repo", "+:dev"),
            Case("gitea", "gt/repo", "GiteaChangesProcessor", "gt/repo/src/master", "gt/repo", null))
        /**
         * Cases of one flavour share one fresh hosting instance. That way, the second case of a
         * flavour checks that the server created by the first is found again.
         */
        for ((flavour, group) in cases.groupBy { it.flavour }) {
            freshHosting()
            for (case in group) {
                // Bitbucket Cloud repositories take a login and password, and every other flavour
                // takes a token. GitHub connections send the same token under the name oauthToken.
                val repoCredentials = if (flavour == "bitbucket") "\"login\":\"u\",\"password\":\"p\"" else "\"token\":\"t1\""
                val credentials = if (flavour == "github") "\"oauthToken\":\"t1\"" else repoCredentials
                // Bitbucket Cloud's server type is BitBucketServer. The other server types come
                // from the processor type with "ChangesProcessor" replaced by "Server".
                val serverType = if (flavour == "bitbucket") "BitBucketServer" else case.processorType.replace("ChangesProcessor", "Server")
                createRepo(flavour, case.repo, repoCredentials, case.kind)
                val processor = ok(connect(case.processorType, "${hosting.url}/${case.url}", serverType, credentials))
                // A null in the expected list means the field is absent or JSON null. The server
                // field is expected back as the hosting URL text.
                assertEquals(listOf(case.path, case.branch, hosting.url, "true"),
                    listOf("path", "branchSpecification", "server", "enabled").map { processor[it].takeUnless { it.isNull }?.asText() }, case.url)
                val hook = hooks(flavour, case.repo).single()
                assertEquals(processor["hookId"].asText(), hook["id"].asText())
                assertFalse(hook["insecureSsl"].asBoolean(), "deliveries check the host's certificate: $hook")
                val prefix = "${host.url}/rest/vcsHooksReceiver/${case.receiver}?apiKey="
                // The hook must point at this host's receiver for the flavour and carry a
                // non-empty apiKey.
                assertTrue(hook["url"].asText().startsWith(prefix) && hook["url"].asText().length > prefix.length, "$hook")
                // the second connection of a flavour finds the server the first one created
                assertEquals(listOf(serverType), api("GET", "vcsServers").json.filter { it["url"].asText() == hosting.url }.map { it[type].asText() })
            }
        }
    }

    @Test
    fun `disabling, enabling, a new path and new credentials keep the hooks in step`() {
        freshHosting()
        val processorType = "BitbucketStandaloneChangesProcessor"
        // app and lib share token b1, so moving the connection from app to lib later needs no new
        // token.
        listOf("app" to "b1", "lib" to "b1", "other" to "b3").forEach { (name, token) -> createRepo("bitbucketServer", "ps/$name", "\"token\":\"$token\"") }
        val id = ok(connect(processorType, "${hosting.url}/projects/ps/repos/app", "BitbucketStandaloneServer", "\"token\":\"b1\""))["id"].asText()
        val firstHook = hookUrls("bitbucketServer", "ps/app").single()

        // Disabling a connection clears its hookId and removes its hook from the repository.
        assertTrue(ok(update(id, processorType, "\"enabled\":false"))["hookId"].isNull)
        assertEquals(emptyList<String>(), hookUrls("bitbucketServer", "ps/app"))
        // Posting straight to the old hook URL checks that its apiKey no longer reaches a
        // connection.
        assertEquals(404, request("POST", firstHook, "{}").status, "the key of a disabled connection leads nowhere")
        val hookId = ok(update(id, processorType, "\"enabled\":true"))["hookId"].asText()
        val hook = hooks("bitbucketServer", "ps/app").single()
        assertEquals(hookId, hook["id"].asText())
        // Re-enabling registers a new hook with a different URL rather than reviving the old one.
        assertNotEquals(firstHook, hook["url"].asText())

        // The rejected token leaves the connection unchanged, so the move below still runs with
        // the stored b1.
        refused(400, "Invalid_credentials", update(id, processorType, "\"token\":\"bad\""))
        // a new path: the old hook goes with the token still stored, the new one is registered
        val moved = ok(update(id, processorType, "\"url\":\"${hosting.url}/projects/ps/repos/lib\",\"server\":{\"$type\":\"BitbucketStandaloneServer\"}"))
        assertEquals("ps/lib", moved["path"].asText())
        assertEquals(emptyList<String>(), hookUrls("bitbucketServer", "ps/app"))
        assertEquals(moved["hookId"].asText(), hooks("bitbucketServer", "ps/lib").single()["id"].asText())
        // a token the server accepts for the project's repositories passes the ping
        ok(update(id, processorType, "\"token\":\"b3\""))
    }

    @Test
    fun `removing a connection deletes its hook and needs UPDATE_PROJECT`() {
        freshHosting()
        createRepo("gogs", "go/repo", "\"token\":\"t1\"")
        val id = ok(connect("GogsChangesProcessor", "${hosting.url}/go/repo", "GogsServer", "\"token\":\"t1\""))["id"].asText()
        // The user dev lacks UPDATE_PROJECT, so the delete is refused and the hook stays.
        assertEquals(403, api("DELETE", "vcsChangesProcessors/$id", user = "dev").status)
        assertEquals(1, hooks("gogs", "go/repo").size())
        ok(api("DELETE", "vcsChangesProcessors/$id"))
        assertEquals(0, hooks("gogs", "go/repo").size())
        assertTrue(api("GET", "vcsChangesProcessors").json.none { it["id"].asText() == id })
    }

    @Test
    fun `a server edit or delete follows the server's rules`() {
        freshHosting()
        createRepo("github", "gh/repo", "\"token\":\"t1\"")
        val connectRepo = { ok(connect("GitHubChangesProcessor", "${hosting.url}/gh/repo", "GitHubServer", "\"oauthToken\":\"t1\"")) }
        connectRepo()
        val servers = api("GET", "vcsServers").json
        val predefined = servers.first { it["url"].asText() == "https://github.com" }["id"].asText()
        val own = servers.first { it["url"].asText() == hosting.url }["id"].asText()
        val edit = { id: String, fields: String, user: String? -> api("POST", "vcsServers/$id", """{"$type":"GitHubServer",$fields}""", user).status }
        // The github.com server refuses edits even from the default user, while the server created
        // for the hosting URL refuses only dev.
        assertEquals(403, edit(predefined, "\"enabled\":false", null))
        assertEquals(403, edit(own, "\"enabled\":false", "dev"))
        assertEquals(403, api("DELETE", "vcsServers/$own", user = "dev").status)
        // connections removed through the server lose their hooks
        assertEquals(200, edit(own, "\"changesProcessors\":[]", null))
        assertEquals(0, hooks("github", "gh/repo").size())
        // Reconnecting registers a new hook, so the server delete below can be checked to remove
        // it as well.
        connectRepo()
        ok(api("DELETE", "vcsServers/$own"))
        assertEquals(0, hooks("github", "gh/repo").size())
        assertTrue(api("GET", "vcsServers").json.none { it["id"].asText() == own })
    }

    @Test
    fun `user mistakes get the code's own answers and save nothing`() {
        freshHosting()
        createRepo("github", "gh/repo", "\"token\":\"t1\"")
        createRepo("gitlab", "gl/repo", "\"token\":\"t1\"")
        val github = { url: String, token: String, user: String? -> connect("GitHubChangesProcessor", "${hosting.url}/$url", "GitHubServer", "\"oauthToken\":\"$token\"", user) }
        // Snapshots both listings as raw text, so any change stored by the failed attempts below
        // shows up as a difference.
        val stored = { api("GET", "vcsServers").text to api("GET", "vcsChangesProcessors").text }
        val before = stored()
        // A URL that points at a file (blob) is refused as an invalid repository format.
        refused(400, "invalid_repository_format", github("gh/repo/blob/dev/x", "t1", null))
        refused(403, "you_are_not_allowed_to_add_new_connections", github("gh/repo", "t1", "dev"))
        refused(401, "Bad credentials", github("gh/repo", "bad", null))
        // A bad GitLab token is reported through the error of the hook creation request.
        refused(400, "Received_the_following_error_when_creating_a_hook", connect("GitLabChangesProcessor", "${hosting.url}/gl/repo", "GitLabServer", "\"token\":\"bad\""))
        assertEquals(before, stored())
        assertEquals(0, hooks("github", "gh/repo").size() + hooks("gitlab", "gl/repo").size())

        ok(github("gh/repo", "t1", null))
        // A GitHub server now exists at the hosting URL, so a GitLab connection to that URL is
        // refused as the wrong server type.
        refused(400, "wrong_server_type_selected", connect("GitLabChangesProcessor", "${hosting.url}/gl/repo", "GitLabServer", "\"token\":\"t1\""))
    }
}
