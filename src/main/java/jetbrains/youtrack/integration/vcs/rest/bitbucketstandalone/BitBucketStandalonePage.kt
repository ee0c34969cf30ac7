/*
 * Holds one page of a paged Bitbucket Server listing; the JSON key isLastPage maps onto lastPage,
 * and values holds the page's items.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucketstandalone

import com.fasterxml.jackson.annotation.JsonProperty

class BitBucketStandalonePage<T> {
    var size: Int = 0
    var limit: Int = 0
    var start: Int = 0
    var filter: String? = null

    @JsonProperty("isLastPage")
    var lastPage: Boolean = false
    var nextPageStart: Int? = 0

    var values: Collection<T> = listOf()
}
