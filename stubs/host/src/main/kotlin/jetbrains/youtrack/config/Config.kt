// Stand-in for the host's API: the application state and the host's name and version.
package jetbrains.youtrack.config

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.ApplicationStateHolder

/** Names spelled as the host spells them. */
class CentralManager {
    val applicationName = "IssueTrackerHostStandIn"
    val appicationVersion = "1.0"
    val appicationBuild = "1"
}

val applicationStateHolder get() = ServiceLocator.getBean("applicationStateHolder") as ApplicationStateHolder
val centralManager get() = ServiceLocator.getBean("centralManager") as CentralManager
