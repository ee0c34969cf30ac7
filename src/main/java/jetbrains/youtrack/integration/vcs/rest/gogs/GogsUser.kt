/*
 * User fields set from JSON, where full_name maps to fullName; the lateinit strings throw if read
 * before being set.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import javax.xml.bind.annotation.XmlElement

open class GogsUser {
    var id: Long = 0
    lateinit var login: String
    @XmlElement(name = "full_name")
    lateinit var fullName: String
    lateinit var email: String
    lateinit var username: String
}
