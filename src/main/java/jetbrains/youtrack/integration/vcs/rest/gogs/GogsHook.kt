/*
 * Models a webhook's type, subscribed events, active flag and delivery config; id stays null until
 * one is assigned.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

open class GogsHook(var type: String,
                    var events: List<String>,
                    var active: Boolean,
                    var config: GogsHookConfig,
                    var id: String? = null) {
    /**
     * Placeholder values let a deserializer build an empty instance and then set the var fields.
     */
    constructor() : this("unknown", emptyList(), false, GogsHookConfig())
}
