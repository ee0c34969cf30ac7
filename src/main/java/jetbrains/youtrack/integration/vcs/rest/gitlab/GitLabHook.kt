/*
 * Hook with id, url and a push_events flag; the url constructor leaves id 0 and the flag false.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import javax.xml.bind.annotation.XmlElement

class GitLabHook {
    var id: Long = 0
    var url: String? = null
    @XmlElement(name = "push_events")
    var receivePushEvents: Boolean = false

    constructor() {}

    constructor(url: String) {
        this.url = url
    }
}
