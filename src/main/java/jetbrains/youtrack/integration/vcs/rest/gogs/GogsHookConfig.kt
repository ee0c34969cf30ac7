/*
 * Holds the hook's delivery URL and payload format, which is serialized as content_type and
 * defaults to json.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import com.fasterxml.jackson.annotation.JsonProperty

open class GogsHookConfig(val url: String, @get:JsonProperty("content_type") val contentType: String = "json") {
    constructor() : this("unknown")
}
