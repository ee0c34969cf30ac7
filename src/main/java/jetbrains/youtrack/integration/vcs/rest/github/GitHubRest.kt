/*
 * Lets a changes processor manage webhooks on a GitHub or self-hosted GitHub repository, check
 * that it can reach the repository and fetch single commits. Each public operation builds a new
 * GitHubClient from the base url and an OAuth token, then wraps it in a repository or commit
 * service. The repository is addressed by splitting the processor's "owner/name" path. Hosts
 * github.com and gist.github.com get a client aimed at api.github.com with timeouts. Other hosts
 * get GitHubCli, which adds the stored SSL key and its own Gson setup. Request failures become
 * GitHubException, and a 404 from a hook call is reported as missing admin permission.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.github.gitHubService
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.eclipse.egit.github.core.IRepositoryIdProvider
import org.eclipse.egit.github.core.RepositoryCommit
import org.eclipse.egit.github.core.RepositoryHook
import org.eclipse.egit.github.core.UserPlan
import org.eclipse.egit.github.core.client.DateFormatter
import org.eclipse.egit.github.core.client.EventFormatter
import org.eclipse.egit.github.core.client.GitHubClient
import org.eclipse.egit.github.core.client.RequestException
import org.eclipse.egit.github.core.event.Event
import org.eclipse.egit.github.core.service.CommitService
import org.eclipse.egit.github.core.service.RepositoryService

class GitHubRest(url: String, sslKey: XdStorageEntry?) : VcsRestClient<XdGithubChangesProcessor>(url, sslKey) {
  companion object {
    val HOOK_NAME = "web"
    val COMMTITTERS = "committers"
    val BRANCH = "branch"
    protected var log: Log = LogFactory.getLog(GitHubRest::class.java)

    private fun getOwner(repo: XdGithubChangesProcessor): String = getOwner(repo.path)
    private fun getName(repo: XdGithubChangesProcessor): String = getName(repo.path)

    /**
     * A null path fails on the non-null assertion before the format check runs.
     */
    private fun getOwner(repoPath: String?): String {
      return splitAndCheck(repoPath!!)[0]
    }

    private fun getName(repoPath: String?): String {
      return splitAndCheck(repoPath!!)[1]
    }


    /**
     * "acme/tools" yields ["acme", "tools"], while "acme" or "acme/tools/x" throws. "acme/" still
     * passes, because it splits into ["acme", ""].
     */
    @Throws(IllegalArgumentException::class)
    private fun splitAndCheck(repoPath: String): List<String> {
      val segments = repoPath.split("/")
      if (segments.size != 2) {
        throw IllegalArgumentException("Invalid repository path format: ${repoPath}")
      }
      return segments
    }
  }

  /**
   * Never returns normally, so the throw after each call only runs for statuses other than 404.
   */
  private fun throwNoAdminException(e: RequestException) {
    throw GitHubException(localizer.localizedMsg("GitHubRest.You_do_not_have_admin_permission_on_the_repository"), e)
  }

  private fun getHook(repo: XdGithubChangesProcessor): RepositoryHook {
    val key = repo.apiKey?.key

    val hook = WebHook()

    hook.name = HOOK_NAME
    hook.isActive = repo.enabled
    // A hook id of "42" becomes 42L; a missing id becomes 0.
    hook.id = repo.hookId?.toLong() ?: 0
    // The processor's API key appears both as a query parameter on the receiver url and as the
    // hook secret.
    hook.config = mapOf("url" to (landingUrl + "/rest/vcsHooksReceiver/github?apiKey=" + key),
                        "content_type" to "json",
                        "insecure_ssl" to "0",
                        "secret" to key)

    hook.events = arrayOf("push", "pull_request")

    return hook
  }

  private fun getRepositoryService(token: String?): RepositoryService {
    return ExtendedRepositoryService(getClient(token))
  }

  private fun getCommitService(token: String?): CommitService {
    return CommitService(getClient(token))
  }

  /**
   * A new client is built on every call, so no connection state is shared between operations.
   */
  private fun getClient(oauthToken: String?): GitHubClient {
    val client = createClient(url)
    client.setOAuth2Token(oauthToken)
    return client
  }

  private fun createClient(githubUrl: String): GitHubClient {
    val url: URL
    try {
      url = URL(githubUrl)
    } catch (ex: MalformedURLException) {
      // The original MalformedURLException is not attached as the cause.
      throw RuntimeException("Invalid github url")
    }

    val host = url.getHost()
    if (host == "github.com" || host == "gist.github.com") {
      return object : GitHubClient("api.github.com") {
        @Throws(IOException::class)
        override fun createConnection(url: String): HttpURLConnection {
          val connection = super.createConnection(url)
          connection.setup()
          return connection
        }
      }
    } else {
      return GitHubCli(url)
    }
  }

  private fun doGetCommit(repo: XdGithubChangesProcessor, sha: String): RepositoryCommit? {
    val commitService = getCommitService(repo.oauthToken)
    try {
      // The processor path is passed unchanged as the repository id, without the two-segment
      // check.
      return commitService.getCommit(object : IRepositoryIdProvider {
        override fun generateId(): String? {
          return repo.path
        }
      }, sha)
    } catch (exception: IOException) {
      if (exception is RequestException && exception.status != 404) {
        repo.logException(exception, "Exception when getting a github commit ${sha} in ${repo.path}", false, false)
      }
      return null
    }
  }

  /**
   * Both values are in milliseconds: 10 seconds to connect and 100 seconds to read.
   */
  @Throws(IOException::class)
  private fun HttpURLConnection.setup() {
    setConnectTimeout(10000)
    setReadTimeout(100000)
  }

  override fun createHook(changesProcessor: XdGithubChangesProcessor, hookReceiverId: String): String {
    try {
      val service = getRepositoryService(changesProcessor.oauthToken)
      // The repository is fetched before the hook is created, so a 404 from either request is
      // reported as missing admin permission.
      val r = service.getRepository(getOwner(changesProcessor), getName(changesProcessor))

      val result = service.createHook(r, getHook(changesProcessor))

      return result.id.toString()
    } catch (e: RequestException) {
      if (e.status == 404) {
        throwNoAdminException(e)
      }

      throw GitHubException(e)
    } catch (ex: IOException) {
      throw GitHubException(ex)
    }
  }

  override fun deleteHook(changesProcessor: XdGithubChangesProcessor, creds: CredentialsDto) {
    changesProcessor.logInfo("Deleting a hook")

    // Uses the token from the given credentials rather than the processor's own token.
    val service = getRepositoryService(creds.token)

    try {
      val r = service.getRepository(getOwner(changesProcessor), getName(changesProcessor))

      // A null or non-numeric hookId throws NumberFormatException, which the IOException handler
      // does not catch.
      service.deleteHook(r, Integer.parseInt(changesProcessor.hookId))
    } catch (exception: IOException) {
      throw GitHubException(exception)
    }
  }

  override fun getCommit(changesProcessor: XdGithubChangesProcessor, hash: String): CommonChangeDTO? {
    val rc  = doGetCommit(changesProcessor, hash) ?: return null
    val commit = rc.commit
    // Copies the RepositoryCommit's sha onto the nested commit, so the DTO conversion receives it.
    commit.sha = rc.sha

    return gitHubService.toDto(changesProcessor, commit, false)
  }

  override fun isCommitThere(changesProcessor: XdGithubChangesProcessor, hash: String): Boolean {
    // Returns false both when the commit is absent and when the request fails.
    return doGetCommit(changesProcessor, hash) != null
  }

  override fun ping(changesProcessor: XdGithubChangesProcessor) {
    changesProcessor.logInfo("Listing available hooks")

    val service = getRepositoryService(changesProcessor.oauthToken)

    try {
      val r = service.getRepository(getOwner(changesProcessor), getName(changesProcessor))

      // The hook list is discarded; only whether the request succeeds matters.
      service.getHooks(r)
    } catch (e: RequestException) {
      if (e.status == 404) {
        throwNoAdminException(e)
      }

      throw GitHubException(e)
    } catch (ex: IOException) {
      throw GitHubException(ex)
    }
  }

  /**
   * Takes host, port and protocol from the configured url. As an inner class, it reads the outer
   * class's sslKey when it opens connections.
   */
  inner class GitHubCli(url: URL) : GitHubClient(url.host, url.port, url.protocol) {
    init {
      gson =  buildGson()
    }

    @Throws(IOException::class)
    override fun createConnection(url: String): HttpURLConnection {
      val connection = super.createConnection(url)

      // The custom socket factory is applied only to https connections; plain http connections
      // keep the default.
      if (connection is HttpsURLConnection) {
        connection.setSSLSocketFactory(sslKey.createSSLContext().socketFactory)
      }

      connection.setup()

      return connection
    }

    private fun buildGson(): Gson {
      val builder = GsonBuilder()
      builder.registerTypeAdapter(Date::class.java, DateFormatter())
      builder.registerTypeAdapter(Event::class.java, EventFormatter())
      // Maps a field such as htmlUrl to the JSON name html_url.
      builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      // Null fields are written out explicitly instead of being omitted.
      builder.serializeNulls()
      builder.setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(fieldAttributes: FieldAttributes): Boolean {
          return false
        }

        // Skips UserPlan values entirely in both directions; no individual field is ever skipped.
        override fun shouldSkipClass(c: Class<*>): Boolean {
          return c == UserPlan::class.java
        }
      })
      return builder.create()
    }
  }
}
