/*
 * Parses Bitbucket clone URLs into a URL-encoded "owner/repo" path with no branch; a "~" before
 * the owner marks a user repository.
 */
package jetbrains.youtrack.integration.github.rest.bitbucketstandalone

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

class BitbucketStandaloneHttpCloneRepoUrlParser : BitbucketStandaloneUrlsParser {
    /**
     * BitBucket cloned web urls has following format
     * scm/PROJECT/REPO
     * scm/~USER/REPO
     */
    private val regexp = "scm/(~)?([^/]+)/([^/]+)".toRegex()
    override fun parse(url: String): BitbucketStandalonePathAndBranch? {
        val result = regexp.find(url)
        return result?.let {
            // For example, "scm/~dev/app.git" captures "~", which gives projectRepo false and the
            // path "dev/app.git".
            val projectRepo = it.groupValues[1].isEmpty()
            val owner = URLEncoder.encode(it.groupValues[2], UTF_8.name())
            val repoName = URLEncoder.encode(it.groupValues[3], UTF_8.name())
            BitbucketStandalonePathAndBranch("$owner/$repoName", projectRepo = projectRepo)
        }
    }

}
