/*
 * JAX-RS provider, also registered as a Spring service, that turns a `GitHubException` into a JSON
 * error response whose status comes from the exception's `code`.
 */
package jetbrains.youtrack.integration.github.rest

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.integration.vcs.rest.github.GitHubException
import org.springframework.stereotype.Service
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

@Service
@Provider
public class GithubExceptionMapper : ExceptionMapper<GitHubException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: GitHubException): Response? {
        // A null message falls back to "Remote api error", and the same text fills both `ApiError`
        // arguments.
        val errorMessage = exception.message ?: "Remote api error"
        return jsonResponse(exception.code).entity(
                ApiError(errorMessage, errorMessage)).build()
    }
}
