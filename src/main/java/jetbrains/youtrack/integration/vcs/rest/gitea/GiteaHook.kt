/*
 * Hook type for Gitea that passes type, events, active flag, config and an optional id to
 * GogsHook.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.GogsHook

open class GiteaHook(
    type: String,
    events: List<String>,
    active: Boolean,
    config: GiteaHookConfig,
    id: String? = null
): GogsHook(type, events, active, config, id) {
    /**
     * No-argument form that fills in placeholders: type "unknown", no events, inactive, and a
     * default config.
     */
    constructor() : this("unknown", listOf(), false, GiteaHookConfig())
}
