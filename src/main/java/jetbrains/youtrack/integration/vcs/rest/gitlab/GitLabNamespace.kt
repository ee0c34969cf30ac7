/*
 * Namespace name and path; unlike the XmlElement classes, full_path is mapped with Jackson's
 * JsonProperty.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import com.fasterxml.jackson.annotation.JsonProperty

class GitLabNamespace {
    var name: String? = null
    var path: String? = null
    @JsonProperty("full_path")
    var fullPath: String? = null
}
