/*
 * Read-only group fields; XmlElement maps full_path and parent_id, and values stay null unless
 * written reflectively.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.xml.bind.annotation.XmlElement

class GitLabGroup {
    val name: String? = null
    val id: String? = null
    @XmlElement(name = "full_path")
    val fullPath: String? = null
    @XmlElement(name = "parent_id")
    val parentId: String? = null
    val path: String? = null
}
