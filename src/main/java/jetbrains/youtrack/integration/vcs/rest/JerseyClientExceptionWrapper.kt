/*
 * Adapts JAX-RS client failures to RemoteSystemException, taking the status code and messages from
 * the wrapped cause.
 */
package jetbrains.youtrack.integration.vcs.rest

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException

class JerseyClientExceptionWrapper : RemoteSystemException {
    /**
     * A WebApplicationException with a response status of 404 yields 404. A ProcessingException, a
     * null response or a status of 0 falls back to 400.
     */
    override val code: Int get() {
        // The cause is copied into a local so the smart cast to WebApplicationException holds.
        val cause = cause
        return if (cause is WebApplicationException) {
            val st = cause.response
            if (st != null) {
                val status = st.status
                if (status != 0) status else HttpServletResponse.SC_BAD_REQUEST
            } else {
                HttpServletResponse.SC_BAD_REQUEST
            }
        } else {
            HttpServletResponse.SC_BAD_REQUEST
        }
    }

    override val message: String?
        get() {
            val cause = cause
            // Delegates to the cause even when the cause's own message is null.
            return if (cause != null) cause.message else super.message
        }

    override fun getLocalizedMessage(): String {
        val cause = cause
        return if (cause != null) cause.localizedMessage else super.getLocalizedMessage()
    }

    constructor(wae: WebApplicationException) : super(wae)
    constructor(exception: ProcessingException) : super(exception)
}
