/*
 * A BitBucket 2.0 REST client that sends every request through one WebTarget built from the
 * configured URL and SSL key, adding a Basic authentication header each time. It lists branch
 * names and follows each page's "next" link until none is left. It reads, creates and deletes
 * repository push hooks and fetches single commits. It also pages backwards through a branch's
 * commits to gather those between a given last commit and a previous reference state. When
 * following "next" links, it appends only the link's path and query to the configured base, so the
 * link's own scheme and host are never used.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.GenericType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.Localization
import jetbrains.youtrack.integration.github.bitBucketService
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.VcsUtils
import jetbrains.youtrack.integration.vcs.rest.JerseyClientExceptionWrapper
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import jetbrains.youtrack.integration.vcs.rest.buildWebTarget
import jetbrains.youtrack.integration.vcs.rest.getCommit
import jetbrains.youtrack.integration.vcs.rest.getStandardHeaders
import org.apache.commons.codec.binary.Base64
import org.apache.http.client.utils.URLEncodedUtils

class BitBucketRest(url: String, sslKey: XdStorageEntry?) : VcsRestClient<XdBitBucketChangesProcessor>(url, sslKey) {

    /**
     * Base target shared by all calls; each request derives its own target from it with path(), so
     * the base stays unchanged between calls.
     */
    private var wr: WebTarget = buildWebTarget(url, sslKey)

    fun getBranches(creds: CredentialsDto, path: String): MutableList<String> {
        val wr = wr.path("api/2.0/repositories/$path/refs/branches")
        try {
            val pageGeneric = object : GenericType<BitBucket20Page<BitBucket20Branch>>() {}
            val firstPage = try {
                addHeaders(wr, creds).get(pageGeneric)
            } catch (e: WebApplicationException) {
                // Only a failure of the first page gets this localized message. The
                // RuntimeException is not caught by the handlers below, while failures on later
                // pages go to JerseyClientExceptionWrapper.
                throw RuntimeException(localizer.localizedMsg("BitBucketRest.Call_to_BitBucket_failed_with_status_{0}", e.response.statusInfo.reasonPhrase))
            }
            val branches = firstPage.values.map { it.name }.toMutableList()
            var nextPageLink = firstPage.next
            // follow the "next" links, carrying their query parameters over to the configured target
            while (nextPageLink != null) {
                val uri = URI(nextPageLink)
                // Uses this.wr, not the local wr, so the link path is appended to the base rather
                // than to the branches path; query parameters such as the page cursor are then
                // copied one by one.
                var target = this.wr.path(uri.path)
                URLEncodedUtils.parse(uri, Charsets.UTF_8).forEach {
                    target = target.queryParam(it.name, it.value)
                }
                val page = addHeaders(target, creds).get(pageGeneric)
                nextPageLink = page.next
                branches.addAll(page.values.map { it.name })
            }
            return branches
        } catch (e: WebApplicationException) {
            throw JerseyClientExceptionWrapper(e)
        } catch (uhe: UnknownHostException) {
            // Wrapped in ProcessingException so callers get the same wrapper type as for other
            // Jersey client failures.
            throw JerseyClientExceptionWrapper(ProcessingException(uhe))
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    private fun addHeaders(wr: WebTarget, creds: CredentialsDto): Invocation.Builder {
        return addHeaders(wr, creds.login, creds.password)
    }

    // basic authentication header on top of the standard ones
    private fun addHeaders(wr: WebTarget, login: String?, password: String?): Invocation.Builder {
        // Credentials are joined as "login:password" and Base64-encoded, e.g. login "u" and
        // password "p" give "u:p" and the header "Basic dTpw".
        return wr.getStandardHeaders().header("Authorization", "Basic " + Base64.encodeBase64String("$login:$password".toByteArray(Charsets.UTF_8)))
    }

    override fun ping(changesProcessor: XdBitBucketChangesProcessor) {
        // Fetches the hook itself; a successful GET shows the hook still exists and the
        // credentials work, and a failure surfaces from get().
        val fullPath = "api/2.0/repositories/${changesProcessor.path}/hooks/${changesProcessor.getEncodedHookId()}"
        val wr = this.wr.path(fullPath)
        get(addHeaders(wr, changesProcessor.login, changesProcessor.password), BitBucket20Hook::class.java)
    }

    override fun isCommitThere(changesProcessor: XdBitBucketChangesProcessor, hash: String): Boolean {
        // Fails before any request is sent when the processor has no repository path.
        val path = changesProcessor.path ?: throw IllegalArgumentException("No project id is available, nowhere to add")

        val commit = getCommit(changesProcessor.login, changesProcessor.password, path, hash)
        return commit != null
    }

    override fun getCommit(changesProcessor: XdBitBucketChangesProcessor, hash: String): CommonChangeDTO? {
        val path = changesProcessor.path ?: throw IllegalArgumentException("No project id is available, nowhere to add")

        // A null from the lookup stays null; a found commit is converted through
        // bitBucketService.toDto.
        return getCommit(changesProcessor.login, changesProcessor.password, path, hash)?.let { bitBucketService.toDto(changesProcessor, it, false) }
    }

    override fun deleteHook(changesProcessor: XdBitBucketChangesProcessor, creds: CredentialsDto) {
        val wr = this.wr.path("api/2.0/repositories/${changesProcessor.path}/hooks/${changesProcessor.getEncodedHookId()}")

        // Uses the credentials passed in, not the ones stored on the processor, unlike createHook.
        delete(addHeaders(wr, creds))
    }

    override fun createHook(changesProcessor: XdBitBucketChangesProcessor, hookReceiverId: String): String {
        val fullPath = "api/2.0/repositories/${changesProcessor.path}/hooks"

        val request = BitBucket20Hook()
        // The hook calls back to this server's receiver, identified by hookReceiverId as the
        // apiKey, and only for repo:push events.
        request.url = landingUrl + "/rest/vcsHooksReceiver/bitbucket20?apiKey=$hookReceiverId"
        request.active = true
        request.events = listOf("repo:push")
        request.description = Localization.bitbucketHookDescription(changesProcessor.project.name)

        val wr = this.wr.path(fullPath)
        val hook = post(addHeaders(wr, changesProcessor.getCredentials()), Entity.json(request), BitBucket20Hook::class.java)
        // Returns the hook uuid from the response and throws if the response carries none.
        return hook.uuid!!
    }

    /**
     * Form-encodes the hook id so it fits in a single path segment; for example, a space becomes
     * "+".
     */
    private fun XdBitBucketChangesProcessor.getEncodedHookId(): String = URLEncoder.encode(hookId, StandardCharsets.UTF_8.name())

    /**
     * The request is passed as a lambda to the shared getCommit(path, hash) helper, which decides
     * how the result and failures are handled.
     */
    private fun getCommit(login: String?, password: String?, path: String, hash: String): BitBucket20Commit? = getCommit(path, hash) {
        val wr = this.wr.path("api/2.0/repositories/$path/commit/$hash")

        get(addHeaders(wr, login, password), BitBucket20Commit::class.java)
    }

    /**
     * Walks the branch's commit pages in the order BitBucket returns them. Commits are skipped
     * until lastCommit's hash appears, and commits after it are collected until prevState's commit
     * or an older date is reached. lastCommit itself is not collected. Example: prevState target P
     * at date 100, lastCommit L at date 200, page [X(250), L(200), C2(180), C1(150), P(100)]. X is
     * skipped, L marks the start, C2 and C1 are added and P stops the walk, giving [C2, C1].
     */
    fun getCommitsRange(changesProcessor: XdBitBucketChangesProcessor,
                        prevState: BitBucket20ReferenceState?,
                        lastCommit: BitBucket20Commit,
                        branch: String): Collection<BitBucket20Commit> {
        val commits = mutableListOf<BitBucket20Commit>()
        val commitsPageGeneric = object : GenericType<BitBucket20Page<BitBucket20Commit>>() {}
        var foundStart = false
        var foundStop = false
        val prevCommit = prevState?.target
        val prevStateDate = prevCommit?.let { VcsUtils.toDatetime(prevCommit.date, BitBucket20Commit.DATE_FORMAT) }
        val lastTruncatedCommitDate = VcsUtils.toDatetime(lastCommit.date, BitBucket20Commit.DATE_FORMAT)

        logger.trace { "Last commit ${lastCommit.hash}" }
        logger.trace { "Previous reference state ${prevState?.target?.hash}" }

        // skips commits up to the last one, then collects them until the previous reference state is reached
        fun loadCommitsFromPage(commitsPage: BitBucket20Page<BitBucket20Commit>) {
            commitsPage.values.forEach { commit ->
                if (foundStop) return@forEach
                logger.trace { "Processing commit ${commit.hash}" }
                if (!foundStart) {
                    if (commit.hash != lastCommit.hash) {
                        val commitDate = VcsUtils.toDatetime(commit.date, BitBucket20Commit.DATE_FORMAT)
                        // A commit older than both reference dates, seen before lastCommit, means
                        // lastCommit cannot appear further on. The walk therefore stops with
                        // whatever was gathered, which is nothing.
                        if (!foundStart && commitDate < maxOf(prevStateDate ?: Long.MIN_VALUE, lastTruncatedCommitDate)) {
                            logger.error("Failed to find first commit lastCommit in bitbucket")
                            foundStop = true
                        }
                    } else {
                        logger.info("Found start commit ${lastCommit.hash}")
                        foundStart = true
                    }
                } else {
                    when {
                        // Without a previous state, every commit after the start is collected
                        // until the pages run out or the cap is hit.
                        prevCommit == null -> commits.add(commit)
                        // prevStateDate is non-null here because it is derived from prevCommit,
                        // which this branch already knows is non-null.
                        commit.hash != prevCommit.hash && VcsUtils.toDatetime(commit.date, BitBucket20Commit.DATE_FORMAT) >= prevStateDate!! -> commits.add(commit)
                        else -> {
                            if (commit.hash == prevCommit.hash) {
                                logger.trace { "Found prev reference hash ${prevCommit.hash}" }
                            } else {
                                logger.trace { "Found commit date is lower than previous ref date (${commit.date} is lower than ${prevState?.target?.date})" }
                            }
                            foundStop = true
                        }
                    }
                }
            }
        }

        var page = get(
                DnqUtils.getTransientStore().transactional {
                    val wr = this.wr.path("api/2.0/repositories/${changesProcessor.path}/commits/$branch")
                    addHeaders(wr, changesProcessor.login, changesProcessor.password)
                },
                commitsPageGeneric
        )
        var pageNumber = 1
        logger.info("Loading first commits page")
        loadCommitsFromPage(page)

        // The cap is checked only between pages, so the result can exceed
        // MAX_TRUNCATED_COMMITS_TO_LOAD by up to one page's worth of commits.
        while (page.next != null && !foundStop && commits.size < MAX_TRUNCATED_COMMITS_TO_LOAD) {
            pageNumber++
            logger.info("Loading next commits page $pageNumber")

            val uri = URI(page.next)
            var target = this.wr.path(uri.path)
            URLEncodedUtils.parse(uri, Charsets.UTF_8).forEach {
                target = target.queryParam(it.name, it.value)
            }

            page = get(
                    DnqUtils.getTransientStore().transactional {
                        addHeaders(target, changesProcessor.login, changesProcessor.password)
                    },
                    commitsPageGeneric
            )

            loadCommitsFromPage(page)
        }

        // Logs only when the walk ended because of the cap rather than by reaching a stop
        // condition.
        if (!foundStop && commits.size >= MAX_TRUNCATED_COMMITS_TO_LOAD) {
            logger.info("Truncated commits size exceeded max allowed number of $MAX_TRUNCATED_COMMITS_TO_LOAD")
        }

        return commits
    }

    companion object {
        /**
         * Upper bound on the commits collected by getCommitsRange before it stops requesting
         * further pages.
         */
        val MAX_TRUNCATED_COMMITS_TO_LOAD = 2000
    }
}
