/*
 * Receives push webhooks from six VCS hostings over POST and hands each parsed payload to the
 * matching hosting service. Every endpoint delegates to receive with the server entity type, the
 * processor entity type, the apiKey query parameter, the raw body and a function that turns the
 * body into a payload object. receive checks in order that a server of that type exists, that it
 * is enabled, that the body is non-empty and that a processor owns the given API key, and only
 * then parses and dispatches through process. Parsing failures come back as a Response value
 * rather than an exception, so receive tells the two outcomes apart by type.
 */
package jetbrains.youtrack.integration.vcs.rest

import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

import javax.ws.rs.BadRequestException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.integration.github.bitBucketService
import jetbrains.youtrack.integration.github.bitBucketStandaloneService
import jetbrains.youtrack.integration.github.gitHubService
import jetbrains.youtrack.integration.github.gitLabService
import jetbrains.youtrack.integration.github.giteaService
import jetbrains.youtrack.integration.github.gogsService
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.github.persistence.XdBitBucketStandaloneServer
import jetbrains.youtrack.integration.github.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitHubServer
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabServer
import jetbrains.youtrack.integration.github.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGiteaServer
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGogsServer
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingServer
import jetbrains.youtrack.integration.vcs.rest.bitbucket.BitBucket20HookPayload
import jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone.BitbucketStandalonePushPayload
import jetbrains.youtrack.integration.vcs.rest.gitea.GiteaPushPayload
import jetbrains.youtrack.integration.vcs.rest.github.GitHubPushPayload
import jetbrains.youtrack.integration.vcs.rest.gitlab.GitLabHookPayload
import jetbrains.youtrack.integration.vcs.rest.gogs.GogsPushPayload

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

import mu.KLogging

import org.eclipse.egit.github.core.client.GsonUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Path("/vcsHooksReceiver")
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class VcsHooksReceiverResource : Resource {
    /**
     * The companion supplies the logger used by every log call in this resource.
     */
    companion object: KLogging()

    /**
     * Mapper used by the Jackson-based unmarshallers; the lambdas built by getJsonUnmarshaller
     * read this field only when they run, after injection.
     */
    @Autowired
    @Qualifier("vcsIntegrationsObjectMapper")
    lateinit var objectMapper: ObjectMapper

    @POST
    @Path("/bitbucket20")
    fun bitbucket20(@QueryParam("apiKey") apiKey: String, bean: String): Response =
            receive(XdBitBucketCloudServer, XdBitBucketChangesProcessor, apiKey, bean,
                    getJsonUnmarshaller(BitBucket20HookPayload::class.java))

    @POST
    @Path("/gitlab")
    fun gitlab(@QueryParam("apiKey") apiKey: String, bean: String): Response =
            receive(XdGitLabServer, XdGitLabChangesProcessor, apiKey, bean,
                    getJsonUnmarshaller(GitLabHookPayload::class.java))

    /**
     * GitHub payloads are parsed with the Gson instance from the egit client library instead of
     * objectMapper; the lambda ignores both of its arguments and reads the body from the enclosing
     * bean parameter.
     */
    @POST
    @Path("/github")
    fun github(@QueryParam("apiKey") apiKey: String, bean: String): Response =
            receive(XdGitHubServer, XdGithubChangesProcessor, apiKey, bean) {_, _ ->
                val gson = GsonUtils.getGson()
                // Catches any Exception, not only IOException, and returns a 400 Response that
                // receive passes back unchanged.
                try {
                    gson.fromJson<GitHubPushPayload>(bean, GitHubPushPayload::class.java)
                } catch (e: Exception) {
                    logger.error(e) { "Error parsing GitHub hook post" }
                    Response.status(Response.Status.BAD_REQUEST).
                            entity("Could not parse the request. " + e.message).build()
                }
            }

    @POST
    @Path("/gogs")
    fun gogs(@QueryParam("apiKey") apiKey: String, bean: String): Response =
            receive(XdGogsServer, XdGogsChangesProcessor, apiKey, bean,
                    getJsonUnmarshaller(GogsPushPayload::class.java))

    @POST
    @Path("/gitea")
    fun gitea(@QueryParam("apiKey") apiKey: String, bean: String): Response =
            receive(XdGiteaServer, XdGiteaChangesProcessor, apiKey, bean,
                    getJsonUnmarshaller(GiteaPushPayload::class.java))

    @POST
    @Path("/bitbucketServer")
    fun bitbucketServer(@QueryParam("apiKey") apiKey: String, bean: String): Response =
            receive(XdBitBucketStandaloneServer, XdBitbucketStandaloneChangesProcessor, apiKey, bean,
                    getJsonUnmarshaller(BitbucketStandalonePushPayload::class.java))


    /**
     * The unmarshaller must return either the parsed payload or a ready Response; any value that
     * is not a Response is treated as a payload and dispatched.
     */
    private fun <T: XdVcsHostingChangesProcessor> receive(serverType: XdEntityType<out XdVcsHostingServer>,
                                                          processorType: XdEntityType<out T>,
                                                          apiKey: String,
                                                          payload: String,
                                                          unmarshaller: (payload: String, serverType: String) -> Any): Response {
        // Only the first server of the type is used; with none configured the request ends with
        // BadRequestException before any statistics are counted.
        val server = serverType.all().firstOrNull() ?: throw BadRequestException("No server of type ${serverType.entityType}")
        // The statistics key is the server's entity type name followed by .hookCalled, so a type
        // named X counts under X.hookCalled; it is counted for every call that reaches a server,
        // including disabled ones and unknown keys.
        val featureName = "${server.entity.type}.hookCalled"
        statisticsService.incForInstance(StatisticsFeatureDescription("vcs", featureName))
        logger.info { featureName }
        logger.trace { "Payload is as follows: \n $payload" }
        // A disabled integration answers 403 before the body or the key is looked at.
        if (!server.isEnabled) {
            val message = "${server.integrationType} integration disabled"
            logger.debug { message }
            return Response.status(Response.Status.FORBIDDEN).entity(message).build()
        }
        // An empty body gives 400 without querying processors.
        if (payload.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty payload").build()

        // processor whose API key link points to a key with the given value
        val processor: XdVcsHostingChangesProcessor? = processorType.query(LinksEqualDecorator(
                XdVcsHostingChangesProcessor::apiKey.getDBName(XdVcsHostingChangesProcessor::class.entityType),
                XdApiKey::key eq apiKey,
                XdApiKey.entityType)).firstOrNull()
        // An unmatched API key gives 404; parsing happens only after this check, so a request with
        // a bad key never reaches the unmarshaller.
        if (processor == null) {
            logger.info { "[${server.integrationType} integration]: No processor found for API key" }
            return Response.status(Response.Status.NOT_FOUND).entity("No processor found for API key").build()
        }

        // integrationType is passed only so the unmarshaller can name the hosting in its log
        // message.
        val ret = unmarshaller(payload, server.integrationType)
        return when (ret) {
            is Response -> ret
            else -> {
                // A parsed payload is dispatched and the reply is 204 with no body; an exception
                // thrown by process is not caught here.
                process(processor, ret)
                Response.status(Response.Status.NO_CONTENT).build()
            }
        }

    }

    /**
     * Picks the service by the processor's runtime subtype and casts the payload to the class its
     * endpoint parsed, which holds because each endpoint pairs a processor type with its own
     * unmarshaller. Bitbucket Cloud pushes are split into changes: changes whose new value is null
     * are skipped, each remaining change is processed together with the payload's repository,
     * which must be non-null, and a missing push or changes list means nothing is processed.
     */
    private fun process(processor: XdVcsHostingChangesProcessor, payload: Any?) {
        when (processor) {
            is XdGithubChangesProcessor -> gitHubService.process(processor, payload as GitHubPushPayload)
            is XdGitLabChangesProcessor -> gitLabService.process(processor, payload as GitLabHookPayload)
            is XdBitBucketChangesProcessor -> {
                (payload as BitBucket20HookPayload).push?.changes?.
                        filter { it.new != null }?.
                        forEach { change ->
                            bitBucketService.process(processor, change to payload.repository!!)
                }
            }
            is XdGiteaChangesProcessor -> giteaService.process(processor, payload as GiteaPushPayload)
            is XdGogsChangesProcessor -> gogsService.process(processor, payload as GogsPushPayload)
            is XdBitbucketStandaloneChangesProcessor -> bitBucketStandaloneService.process(processor, payload as BitbucketStandalonePushPayload)
            else -> throw IllegalArgumentException("Unknown processor type $processor")
        }
    }

    /**
     * Builds a Jackson-backed unmarshaller for the given class; an IOException becomes a logged
     * 400 Response carrying the exception message, while other exceptions propagate out of
     * receive.
     */
    private fun getJsonUnmarshaller(payloadClass: Class<*>): (payload: String, serverType: String) -> Any =
            {payload, serverType ->
                try {
                    objectMapper.readValue(payload, payloadClass)
                } catch (e: IOException) {
                    logger.error(e) { "Error parsing $serverType hook post" }
                    Response.status(Response.Status.BAD_REQUEST).
                            entity("Could not parse the request. ${e.message}").build()
                }
            }
}
