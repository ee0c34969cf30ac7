/*
 * Hook config carrying a callback url and a content type that defaults to json.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsHookConfig

open class GiteaHookConfig(url: String, contentType: String = "json"): GogsHookConfig(url, contentType) {
    /**
     * No-argument form with url set to "unknown".
     */
    constructor() : this("unknown")
}
