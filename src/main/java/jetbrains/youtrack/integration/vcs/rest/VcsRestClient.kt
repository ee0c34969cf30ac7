/*
 * Serves as the base class for REST clients of version-control integrations. Subclasses implement
 * ping, commit lookup and hook management, and send their HTTP calls through get, post and delete,
 * which run each Jersey call inside request. When a call fails, processException decides what is
 * thrown. An HTTP error response is logged at debug level and wrapped in
 * JerseyClientExceptionWrapper. A processing error is wrapped only for certain causes, and any
 * other runtime exception passes through unchanged. landingUrl supplies the base URL that webhooks
 * should point at.
 */
package jetbrains.youtrack.integration.vcs.rest

import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.net.UnknownHostException

import javax.net.ssl.SSLException
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO

import mu.KLogging

import org.apache.commons.io.IOUtils
import org.glassfish.jersey.message.internal.MessageBodyProviderNotFoundException

abstract class VcsRestClient<P : XdVcsChangeProcessor>(val url: String, val sslKey: XdStorageEntry?) {

    companion object : KLogging() {
        /**
         * Timeout in seconds; buildWebTarget multiplies it by 1000, so 300 becomes 300000 ms for
         * both connect and read.
         */
        internal val TIMEOUT = 300

        /**
         * Read once when the class loads; landingUrl falls back to the notifications base URL when
         * this is null or empty.
         */
        val WEB_HOOKS_BASE_URL: String? = System.getProperty("jetbrains.youtrack.webHooksBaseUrl")
    }

    abstract fun ping(changesProcessor: P)

    abstract fun getCommit(changesProcessor: P, hash: String): CommonChangeDTO?

    abstract fun isCommitThere(changesProcessor: P, hash: String): Boolean

    abstract fun createHook(changesProcessor: P, hookReceiverId: String): String

    abstract fun deleteHook(changesProcessor: P, creds: CredentialsDto)

    fun <T> get(builder: Invocation.Builder, clazz: Class<T>): T = request { builder.get(clazz) }
    fun <T> get(builder: Invocation.Builder, generic: GenericType<T>): T = request { builder.get(generic) }
    fun <T> post(builder: Invocation.Builder, entity: Entity<*>, clazz: Class<T>): T = request { builder.post(entity, clazz) }
    fun delete(builder: Invocation.Builder): Response = request { builder.delete() }

    /**
     * Only RuntimeException subclasses are translated; Errors propagate untouched.
     */
    private fun <T> request(doIt: () -> T): T {
        try {
            return doIt()
        } catch (e: RuntimeException) {
            throw processException(e)
        }
    }

    private fun processException(e: RuntimeException): RuntimeException {
        return when (e) {
            is WebApplicationException -> {
                // Logging happens before wrapping, so the status, headers and body are dumped even
                // if the caller later swallows the exception.
                logResponse(e.response)
                JerseyClientExceptionWrapper(e)
            }
            is ProcessingException -> wrapProcessingException(e)
            else -> e
        }
    }

    private fun logResponse(response: Response) {
        // Each header becomes "name:" followed by its values joined by newlines, and the headers
        // themselves are joined by newlines.
        val headers = response.headers.map { "${it.key}:" + it.value.joinToString("\n") { it.toString() } }.joinToString("\n")
        logger.debug { "Status: ${response.status}\nHeaders:\n$headers\nbody:\n${responseEntityToString(response)}" }
    }

    private fun responseEntityToString(response: Response): String {
        // Buffering first lets the body be read here and still be available to whoever handles the
        // wrapped exception afterwards.
        response.bufferEntity()
        val stream = response.readEntity(InputStream::class.java)
        val writer = StringWriter()
        try {
            IOUtils.copy(stream, writer)
        } catch (e: IOException) {
            // A failed copy is only logged, and whatever text was copied so far is still returned.
            logger.warn(e) { "Failed to dump response into log" }
        }
        response.bufferEntity()
        return writer.buffer.toString()
    }

    val landingUrl: String
        get() {
            return (if (WEB_HOOKS_BASE_URL.isNullOrEmpty()) xdNotificationsConfig.baseUrl else WEB_HOOKS_BASE_URL)!!.removeSuffix("/")
        }

    private fun wrapProcessingException(pe: ProcessingException): RuntimeException {
        val cause = pe.cause
        // Only an unknown host, a missing body reader or an SSL failure as the cause gets wrapped;
        // any other cause, or none, returns the original exception.
        return if (cause !is UnknownHostException && cause !is MessageBodyProviderNotFoundException && cause !is SSLException) pe else JerseyClientExceptionWrapper(pe)
    }
}
