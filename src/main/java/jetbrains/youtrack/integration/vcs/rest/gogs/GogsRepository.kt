/*
 * Repository fields set from JSON, where XmlElement names full_name for fullName; reading a
 * lateinit field before it is set throws.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import javax.xml.bind.annotation.XmlElement

open class GogsRepository {
    var id: Long = 0
    lateinit var owner: GogsUser
    lateinit var name: String
    @XmlElement(name = "full_name")
    lateinit var fullName: String
}
