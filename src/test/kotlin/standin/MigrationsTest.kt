package standin

import jetbrains.exodus.entitystore.Entity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import java.io.File

/**
 * The refactorings the host runs at start, on a store seeded with data in older shapes
 * and no base URL (src/test/resources/migrations/old-shapes.json) (issues 8, 11).
 */
class MigrationsTest : HostsTest() {
    /** The seed with its servers on the hosting stand-in, which holds the Bitbucket repository team/ok. */
    override fun seedFile(): String {
        createRepo("bitbucket", "team/ok", "\"login\":\"bob\",\"password\":\"pw\"")
        return File.createTempFile("old-shapes", ".json").apply {
            deleteOnExit()
            writeText(File("src/test/resources/migrations/old-shapes.json").readText().replace("HOSTING_URL", hosting.url))
        }.path
    }

    private fun processors() = api("GET", "vcsChangesProcessors").json.toList()

    private fun processor(path: String) = processors().single { it["path"].asText() == path }

    /**
     * Runs block over every entity of the host's store inside one transaction, so the links and
     * properties read are those of the stored data.
     */
    private fun <T> stored(block: (List<Entity>) -> T) = host.store.transactional { block(host.store.getAll()) }

    @Test
    fun `the default GitHub, GitLab and Bitbucket servers are created`() {
        val urls = api("GET", "vcsServers").json.map { it["url"].asText() }
        // Each default URL must appear exactly once, so a seeded server with the same URL is not
        // duplicated.
        assertEquals(listOf(1, 1, 1), listOf("https://github.com", "https://gitlab.com", "https://bitbucket.org").map { url -> urls.count { it == url } })
    }

    @Test
    fun `connections stored with owner and repository names get their path, and the old properties are cleared`() {
        assertEquals(listOf("GitLab", "GitLab", "GitLab", "BitBucket", "GitHub"),
            listOf("myteam/app", "grp/sub/tool", "bob/lib", "Acme/web", "octo/cat").map { processor(it)["\$type"].asText().removeSuffix("ChangesProcessor") })
        // Collects the names of old properties still set: owner and repository names for all three
        // types, login and password on GithubRepo, and login on GitLab connections. An empty list
        // means all of them were cleared.
        val old = stored { all ->
            all.filter { it.type in setOf("GitLabChangesProcessor", "BitBucketChangesProcessor", "GithubRepo") }.flatMap { e ->
                listOf("repoOwnerName", "repoName", "handle", "slug").filter { e.getProperty(it) != null } +
                    listOf("login", "password").filter { e.type == "GithubRepo" && e.getProperty(it) != null } +
                    listOf("login").filter { e.type == "GitLabChangesProcessor" && e.getProperty(it) != null }
            }
        }
        assertEquals(emptyList<String>(), old)
    }

    @Test
    fun `a Long hook id is stored again as its string`() {
        assertEquals("42", processor("octo/cat")["hookId"].asText())
        // The stored property itself must now be the string 42, not only its value in the REST
        // answer.
        assertEquals("42", stored { all -> all.single { it.type == "GithubRepo" }.getProperty("hookId") })
    }

    @Test
    fun `each API key is removed from its old owner's apiKeys link`() {
        val (keys, owner) = stored { all ->
            val key = all.single { it.type == "ApiKey" && it.getProperty("key") == "k-owned" }
            // Reads the apiKeys links of the key's current owner, and that owner's login, which
            // must be keeper.
            key.getLink("owner")!!.getLinks("apiKeys") to key.getLink("owner")!!.getProperty("login")
        }
        assertEquals(listOf(emptyList<Entity>(), "keeper"), listOf(keys, owner))
    }

    @Test
    fun `GitLab and Bitbucket connections with the same path, project and server merge into the one with the latest change`() {
        // the GitLab one with the latest change was stored first; the Bitbucket ones have no changes, so the later one stays
        assertEquals(listOf("11", "44"), listOf("dup/repo", "Dup/site").map { processor(it)["hookId"].asText() })
        val changes = api("GET", "issues/PRJ-9").json["vcsChanges"]
        assertEquals(listOf("a1", "b1"), changes.map { it["version"].asText() }, changes.toString())
        // Every VcsChange must point, through both its processors links and its processor link,
        // only at the kept GitLab connection, whose hookId is 11.
        assertEquals(listOf("11", "11"), stored { all ->
            all.filter { it.type == "VcsChange" }.map { c -> (c.getLinks("processors") + c.getLink("processor")!!).map { it.getProperty("hookId") }.distinct().single() }
        })
    }

    @Test
    fun `enabled Bitbucket Cloud connections get an API 2_0 hook, or are disabled where that fails`() {
        val ok = processor("Team/ok")
        val hook = hooks("bitbucket", "team/ok").single()
        assertEquals(listOf(true, hook["id"].asText()), listOf(ok["enabled"].asBoolean(), ok["hookId"].asText()))
        // The hook must point at the host's bitbucket20 receiver and carry the key k-ok.
        assertTrue(hook["url"].asText().startsWith("${host.url}/rest/vcsHooksReceiver/bitbucket20?apiKey=k-ok"), hook.toString())
        // The connection to Team/gone must end up disabled, because registering its hook fails.
        assertEquals(false, processor("Team/gone")["enabled"].asBoolean())
    }

    @Nested
    inner class MarkedApplied : HostsTest("src/test/resources/migrations/applied.json") {
        @Test
        fun `a refactoring marked applied does not run again`() {
            // the store holds the default servers from an earlier start
            assertEquals(3, api("GET", "vcsServers").json.size())
        }
    }
}
