/*
 * Holds one commit's fields, letting flat author values override the nested author and createdAt
 * override timestamp.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.xml.bind.annotation.XmlElement

class GitLabCommit {
    /**
     * Reading id before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    var message: String? = null
    @XmlElement(name = "author_name")
    var author_name: String? = null
    @XmlElement(name = "author_email")
    var author_email: String? = null
    @XmlElement(name = "created_at")
    var createdAt: String? = null
    var timestamp: String? = null
    var author: GitLabUser? = null

    /**
     * Uses author's email only when author_email is null, so an empty author_email is returned as
     * is.
     */
    val authorEmail: String?
        get() {
            var result = author_email
            if (result == null) {
                result = if (author == null) null else author!!.email
            }
            return result
        }

    val authorName: String?
        get() {
            var result = author_name
            if (result == null) {
                result = if (author == null) null else author!!.name
            }
            return result
        }

    /**
     * Unlike the author getters, an empty createdAt also falls back: createdAt "" with timestamp
     * set returns timestamp.
     */
    val date: String?
        get() = if (createdAt != null && !createdAt!!.isEmpty()) createdAt else timestamp
}
