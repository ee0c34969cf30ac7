// Stand-in for the host's API: the host's run mode.
package jetbrains.charisma.main

object ConfigurationUtil {
    @JvmStatic
    fun isTestMode() = java.lang.Boolean.getBoolean("host.testMode")
}

/** A filter that shows a property to everyone. */
fun noopSecurityFilter() = jetbrains.gap.resource.metadata.SecurityFilter { true }
