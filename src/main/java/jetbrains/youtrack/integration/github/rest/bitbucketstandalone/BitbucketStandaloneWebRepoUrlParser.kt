/*
 * Parses Bitbucket web URLs into a URL-encoded "owner/repo" path, an optional branch from the "at"
 * query value, and whether the repository sits under projects rather than users.
 */
package jetbrains.youtrack.integration.github.rest.bitbucketstandalone

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

class BitbucketStandaloneWebRepoUrlParser : BitbucketStandaloneUrlsParser {
    /**
     * BitBucket web urls has following format
     * projects/PROJECT/repos/REPO
     * users/USER/repos/REPO
     */
    private val regexp = "(projects|users)/(.*)/repos/([^/]*)(/browse)?(\\?at=(refs.*))?".toRegex()
    override fun parse(url: String): BitbucketStandalonePathAndBranch? {
        val result = regexp.find(url)
        return result?.let {
            // Group 6 is empty when no "?at=refs..." part matched, which gives a null branch. For
            // example, "projects/P/repos/r/browse?at=refs%2Fheads%2Fdev" yields branch
            // "refs/heads/dev" and path "P/r".
            val ref = URLDecoder.decode(it.groupValues[6], UTF_8.name())
            val branch = if (ref.isNotEmpty()) ref else null
            val owner = URLEncoder.encode(it.groupValues[2], UTF_8.name())
            val repoName = URLEncoder.encode(it.groupValues[3], UTF_8.name())
            val projectRepo = it.groupValues[1].toLowerCase() == "projects"
            BitbucketStandalonePathAndBranch("$owner/$repoName", branch, projectRepo)
        }
    }

}
