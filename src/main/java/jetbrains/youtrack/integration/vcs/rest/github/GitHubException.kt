/*
 * Wraps failures as a RemoteSystemException whose code is the HTTP status carried by a
 * RequestException cause.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import jetbrains.youtrack.integration.vcs.rest.RemoteSystemException
import org.eclipse.egit.github.core.client.RequestException

class GitHubException : RemoteSystemException {
    override val code: Int
        get() {
            val e = cause as? RequestException
            // Any other cause, or no cause at all, yields 400, so code never reports zero or null.
            return e?.status ?: 400
        }

    constructor(exception: Exception) : super(exception) {}
    constructor(message: String, cause: Throwable) : super(message, cause) {}
}
