/*
 * Carries only pathWithNamespace, mapped from path_with_namespace via XmlElement.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.xml.bind.annotation.XmlElement

class GitLabProjectInsidePayload {
    @XmlElement(name = "path_with_namespace")
    var pathWithNamespace: String? = null
}
