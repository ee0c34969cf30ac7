/*
 * Checks that a host started from the default seed lists exactly the GitHub, GitLab and Bitbucket
 * default servers, in that order, with their public URLs.
 */
package standin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HostStartTest : HostsTest() {
    @Test
    fun `the start creates the default servers`() {
        val servers = api("GET", "vcsServers").json
        assertEquals(listOf("GitHubServer" to "https://github.com", "GitLabServer" to "https://gitlab.com", "BitBucketServer" to "https://bitbucket.org"),
            servers.map { it["\$type"].asText() to it["url"].asText() })
    }
}
