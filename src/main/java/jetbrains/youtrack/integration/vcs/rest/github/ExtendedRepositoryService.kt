package jetbrains.youtrack.integration.vcs.rest.github

import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import org.eclipse.egit.github.core.IRepositoryIdProvider
import org.eclipse.egit.github.core.Repository
import org.eclipse.egit.github.core.client.GitHubClient
import org.eclipse.egit.github.core.client.PageIterator
import org.eclipse.egit.github.core.client.PagedRequest
import org.eclipse.egit.github.core.service.RepositoryService

// override some methods from egit library

class ExtendedRepositoryService(client: GitHubClient) : RepositoryService(client) {

    @Throws(IOException::class)
    fun createWebHook(repository: IRepositoryIdProvider, webHook: WebHook): WebHook {
        // Hooks are created under the repository's own path. The response is parsed as WebHook, so
        // the extra 'events' field is read back too.
        val uri = "/repos/" + getId(repository) + "/hooks"
        return client.post(uri, webHook, WebHook::class.java) as WebHook
    }

    /**
     * Makes requests for lists of [Repository] parse into [ExtendedRepository],
     * so that the 'permissions' block of each repository is read as well.
     *
     * @param request page request
     * @return page iterator
     */
    override fun <V> createPageIterator(request: PagedRequest<V>): PageIterator<V> {
        val type = request.type
        if (type is ParameterizedType) {
            val outer = type.rawType
            // Only List<Repository> requests are retyped. Any other paged type passes through
            // unchanged.
            if (outer === List::class.java) {
                val types = type.actualTypeArguments
                // Class objects are unique per class loader, so an identity check is enough here.
                if (types.size == 1 && types[0] === Repository::class.java) {
                    // TypeToken keeps the generic element type that would otherwise be erased at
                    // runtime.
                    val listType: Type = object : TypeToken<List<ExtendedRepository>>() {}.type
                    // This changes the caller's request in place, so it keeps the new type after
                    // this call.
                    request.type = listType
                }
            }
        }
        return super.createPageIterator(request)
    }
}
