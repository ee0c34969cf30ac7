/*
 * Talks to one Bitbucket Server instance on behalf of a changes processor: it creates and deletes
 * push webhooks, fetches single commits and pages of commits, and pings the owner's repositories.
 * A lazily built Retrofit client, carrying the processor's bearer token and an optional custom SSL
 * context, serves most calls, while deleteHook builds a fresh client from the credentials it is
 * given. Every response passes through check, which turns redirects of non-GET requests and
 * non-2xx replies into ClientErrorException. getBitbucketCommit and getCommits copy the repository
 * coordinates inside a transactional block and make the HTTP call outside it.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

import com.fasterxml.jackson.databind.ObjectMapper

import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import javax.ws.rs.ClientErrorException

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.core.ssl.trustManagersOf
import jetbrains.youtrack.integration.Localization
import jetbrains.youtrack.integration.github.bitBucketStandaloneService
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.makeRetro
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response

/**
 * Looked up from the service locator on every access; it serves both Retrofit conversion and the
 * parsing of error bodies in check.
 */
val objectMapper: ObjectMapper
    get() = ServiceLocator.getBean("vcsIntegrationsObjectMapper") as ObjectMapper

/**
 * url and sslKey go to VcsRestClient, and buildClient reads them back; processor supplies the
 * credentials and coordinates for the cached client and for getCommits.
 */
class BitbucketStandaloneRest(
    url: String,
    sslKey: XdStorageEntry?,
    val processor: XdBitbucketStandaloneChangesProcessor

) : VcsRestClient<XdBitbucketStandaloneChangesProcessor>(url, sslKey) {
    companion object {
        /**
         * Seconds, applied to both the connect and the read timeout in buildClient.
         */
        private const val TIMEOUT: Int = 300
    }

    /**
     * Built on first use inside a transaction because buildClient reads the processor's
     * credentials; the token captured then stays in use for this instance's lifetime.
     */
    private val client: BitbucketServerRestApi by lazy {
        transactional { buildClient(processor) }
    }

    /**
     * Example: apiKey abc gives landingUrl followed by
     * /rest/vcsHooksReceiver/bitbucketServer?apiKey=abc; the key is inserted as is, without URL
     * encoding.
     */
    private fun callbackUrl(apiKey: String): String {
        return "$landingUrl/rest/vcsHooksReceiver/bitbucketServer?apiKey=$apiKey"
    }

    /**
     * Posts a webhook named "Youtrack - " plus the project name, pointing at
     * callbackUrl(hookReceiverId), and returns the id from the reply; a missing body or id throws
     * NullPointerException through !!.
     */
    override fun createHook(changesProcessor: XdBitbucketStandaloneChangesProcessor, hookReceiverId: String): String {
        val body = BitbucketStandaloneWebhook().apply {
            name = "Youtrack - ${changesProcessor.project.name}"
            url = callbackUrl(hookReceiverId)
        }
        return check(client.createHook(changesProcessor.repoType, changesProcessor.repoOwner, changesProcessor.repoSlug, body).execute()).body()!!.id!!
    }

    /**
     * Does nothing when the processor has no stored hookId; otherwise the given creds, not the
     * cached client's token, authorize the delete.
     */
    override fun deleteHook(changesProcessor: XdBitbucketStandaloneChangesProcessor, creds: CredentialsDto) {
        changesProcessor.hookId?.let {
            check(buildClient(changesProcessor, creds).deleteHook(changesProcessor.repoType, changesProcessor.repoOwner, changesProcessor.repoSlug, it).execute())
        }
    }

    /**
     * The network fetch runs first, outside any transaction, and only the conversion to
     * CommonChangeDTO runs inside one.
     */
    override fun getCommit(changesProcessor: XdBitbucketStandaloneChangesProcessor, hash: String): CommonChangeDTO? {
        val commit = getBitbucketCommit(changesProcessor, hash)
        return transactional { commit?.let { bitBucketStandaloneService.toDto(changesProcessor, commit, false)  } }
    }

    private fun getBitbucketCommit(changesProcessor: XdBitbucketStandaloneChangesProcessor, hash: String):BitbucketStandaloneCommit? {
        // Copies the three path parts out inside a transaction so that the HTTP call itself runs
        // without one.
        val (repoType, repoOwner, repoSlug) = transactional { Triple(changesProcessor.repoType, changesProcessor.repoOwner, changesProcessor.repoSlug) }
        // A non-2xx status throws from check, and an empty body throws NullPointerException from
        // !!.
        return check(client.getCommit(repoType, repoOwner, repoSlug, hash).execute()).body()!!
    }

    /**
     * Any Throwable, whether from HTTP status, network or conversion, is reported as false, so a
     * missing commit and an unreachable server give the same result.
     */
    override fun isCommitThere(changesProcessor: XdBitbucketStandaloneChangesProcessor, hash: String): Boolean {
        return try {
            getCommit(changesProcessor, hash) != null
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Asks for one repository of the owner and discards the body; any non-2xx reply throws from
     * check.
     */
    override fun ping(changesProcessor: XdBitbucketStandaloneChangesProcessor) {
        check(client.listRepos(changesProcessor.repoType, changesProcessor.repoOwner, 1).execute())
    }

    /**
     * Uses this instance's processor, not a parameter; fromHash and toHash go out as the since and
     * until query values, and start selects the page offset.
     */
    fun getCommits(fromHash: String?, toHash: String, start: Int = 0): BitBucketStandalonePage<BitbucketStandaloneCommit> {
        val (repoType, repoOwner, repoSlug) = transactional { Triple(processor.repoType, processor.repoOwner, processor.repoSlug) }
        return check(client.getCommits(repoType, repoOwner, repoSlug, fromHash, toHash, start).execute()).body()!!
    }

    /**
     * Redirects are tested first: a 3xx final reply to any method other than GET or HEAD is
     * reported as 404 with a message asking to check the repository URL.
     */
    fun <T> check(response: Response<T>): Response<T> {
        if (response.raw().isRedirect && response.raw().request.method != "GET" && response.raw().request.method != "HEAD") {
            throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
        }
        if (!response.isSuccessful) {
            // Example: a 401 whose body lists the error message "Authentication failed" throws
            // ClientErrorException("Authentication failed", 401); with no body or an empty list
            // only the status is used, and a body that is not valid JSON makes readValue throw
            // instead.
            val error = response.errorBody()?.string()
                ?.let { objectMapper.readValue(it, BitbucketServerErrorContainer::class.java) }?.errors?.firstOrNull()
            if (error != null)
                throw ClientErrorException(error.message, response.code())
            throw ClientErrorException(response.code())
        }
        return response
    }

    /**
     * creds defaults to the processor's stored credentials, read at call time; for the lazy client
     * that read happens inside transactional.
     */
    private fun buildClient(changesProcessor: XdBitbucketStandaloneChangesProcessor, creds: CredentialsDto = changesProcessor.getCredentials()): BitbucketServerRestApi {
        val okBuilder = OkHttpClient.Builder()
        okBuilder.connectTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
        okBuilder.readTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)

        // Adds the bearer token to every request this client sends.
        okBuilder.addInterceptor { chain ->
            chain.proceed(
                chain.request()
                    .newBuilder()
                    .addHeader("Authorization", "Bearer ${creds.token}").build()
            )
        }
        // In test mode only, requests and replies including bodies are written to logger at debug
        // level.
        if (ConfigurationUtil.isTestMode()) {
            val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    logger.debug(message)
                }
            })
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            // keep the bearer token out of the logged headers
            loggingInterceptor.redactHeader("Authorization")
            okBuilder.addInterceptor(loggingInterceptor)
        }
        // With an sslKey, connections use an SSL context built from it, paired with the first
        // X509TrustManager from the trust storage; first() throws NoSuchElementException if there
        // is none. Without one, OkHttp's default TLS setup applies.
        if (sslKey != null) {
            val sslContext = createSSLContext(sslKey)
            val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
            val x509TrustManager = trustStorage.trustManagersOf().filterIsInstance<X509TrustManager>().first()
            okBuilder.sslSocketFactory(sslSocketFactory, x509TrustManager)
        }

        val okHttpClient = okBuilder.build()
        // Every endpoint path starts with "/", so Retrofit resolves it from the host root of the
        // base URL.
        val retrofit = makeRetro(url, okHttpClient, objectMapper).build()
        return retrofit.create(BitbucketServerRestApi::class.java)
    }


}
