/*
 * Describes a repository, with scm defaulting to git.
 */
package jetbrains.youtrack.integration.vcs.rest.bitbucket

import javax.xml.bind.annotation.XmlAttribute

open class BitBucket20Repository {
    var scm = "git"
    var name: String? = null

    /**
     * XmlAttribute binds the snake_case names full_name and is_private to these camel-case fields.
     */
    @field:XmlAttribute(name = "full_name")
    var fullName: String? = null

    @field:XmlAttribute(name = "is_private")
    var isPrivate = false
}
