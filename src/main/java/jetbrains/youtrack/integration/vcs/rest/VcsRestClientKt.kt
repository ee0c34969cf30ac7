/*
 * Provides the shared plumbing for VCS REST calls. buildWebTarget creates a Jersey client with
 * JSON support, timeouts and an SSL context built from the optional key. getStandardHeaders starts
 * a request carrying a user-agent that identifies this application. getCommit runs a commit fetch
 * and turns its failures into null.
 */
@file:JvmName("VcsRestClientKt")

package jetbrains.youtrack.integration.vcs.rest

import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext

import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature

/**
 * Each call builds a new Client; nothing in this function closes it.
 */
fun buildWebTarget(url: String, sslKey: XdStorageEntry?): WebTarget {
    val client = ClientBuilder.newBuilder().apply {
        register(JacksonObjectMapperProvider::class.java)
        register(JacksonFeature::class.java)
        // TIMEOUT of 300 seconds gives 300000 ms here.
        property(ClientProperties.CONNECT_TIMEOUT, VcsRestClient.TIMEOUT * 1000)
        property(ClientProperties.READ_TIMEOUT, VcsRestClient.TIMEOUT * 1000)
        // sslKey may be null and is passed to createSSLContext as is.
        sslContext(createSSLContext(sslKey))
    }.build()

    return client.target(url)
}

fun WebTarget.getStandardHeaders(): Invocation.Builder {
        val cm = centralManager
        return request()
                .header("user-agent", cm.applicationName + '/' + cm.appicationVersion + " (build #" + cm.appicationBuild + "). Base URL: " + xdNotificationsConfig.baseUrl)
    }

inline fun <T> getCommit(pathToLog: String, hash: String, getter: () -> T): T? {
    return try {
        getter()
    } catch (e: JerseyClientExceptionWrapper) {
        // A not-found status means the commit is absent, so null is returned without a warning;
        // any other wrapped failure is logged first.
        if (e.code != Response.Status.NOT_FOUND.statusCode) {
            VcsRestClient.logger.warn(e) { "Exception when getting commit $hash in $pathToLog" }
        }
        null
    } catch (e: Exception) {
        // Any other exception also yields null, always after a warning.
        VcsRestClient.logger.warn(e) { "Exception when getting commit $hash in $pathToLog" }
        null
    }
}
