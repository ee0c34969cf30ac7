// Stand-in for the host's API: bases of the exception mappers of the host's REST API.
package jetbrains.youtrack.gaprest.mappers

import jetbrains.gap.resource.error.ApiError
import mu.KotlinLogging
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

interface YouTrackGapExceptionMapper {
    fun jsonResponse(status: Int): Response.ResponseBuilder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
}

/** Answers 400 with the exception's message and logs it as a warning. */
abstract class WarnExceptionMapper<T : Throwable> : ExceptionMapper<T>, YouTrackGapExceptionMapper {
    private val logger = KotlinLogging.logger {}

    override fun toResponse(exception: T): Response {
        logger.warn(exception) { exception.message }
        val message = exception.message ?: exception.javaClass.simpleName
        return jsonResponse(Response.Status.BAD_REQUEST.statusCode).entity(ApiError(message, message)).build()
    }
}

/** The host's answer for its own REST errors: their status, with the message as the body. */
@Provider
class WebApplicationExceptionMapper : ExceptionMapper<WebApplicationException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: WebApplicationException): Response {
        val message = exception.message ?: exception.response.statusInfo.reasonPhrase
        return jsonResponse(exception.response.status).entity(ApiError(message, message)).build()
    }
}

/** The host's answer for a value the request got wrong: 400 with the message. */
@Provider
class IllegalArgumentExceptionMapper : ExceptionMapper<IllegalArgumentException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: IllegalArgumentException): Response =
        jsonResponse(Response.Status.BAD_REQUEST.statusCode).entity(ApiError(exception.message ?: "Bad request", exception.message)).build()
}

/** The host's answer for a rule of its own that a request broke: 400 with the message. */
@Provider
class LogicExceptionMapper : ExceptionMapper<jetbrains.mps.webr.runtime.templateComponent.LogicException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: jetbrains.mps.webr.runtime.templateComponent.LogicException): Response =
        jsonResponse(Response.Status.BAD_REQUEST.statusCode).entity(ApiError(exception.message ?: "Bad request", exception.message)).build()
}

/** The host's answer for any other error: 500 with the message, logged. */
@Provider
class ServerErrorMapper : ExceptionMapper<Throwable>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: Throwable): Response {
        java.util.logging.Logger.getLogger("host").log(java.util.logging.Level.SEVERE, "Request failed", exception)
        return jsonResponse(500).entity(ApiError(exception.toString(), exception.message)).build()
    }
}
