/*
 * Recreates VCS hosting webhooks whenever the notifications base URL changes. Once Spring has
 * injected the multiplexer, afterPropertiesSet registers this listener for XdNotificationsConfig
 * events. After that, updatedSync walks every enabled processor, deletes its old hook and creates
 * a new one through the processor's service. A failure in either step is logged on that processor
 * and does not stop the loop.
 */
package jetbrains.youtrack.integration.vcs.plugin

import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.InitializingBean

class NotificationConfigListener : XdEntityListener<XdNotificationsConfig>, InitializingBean {
    /**
     * Injected by the container before afterPropertiesSet runs; reading it before then throws.
     */
    lateinit var eventsMultiplexer: IEventsMultiplexer

    override fun afterPropertiesSet() {
        this.eventsMultiplexer.addListener(XdNotificationsConfig, this)
    }

    // Hooks point at the base URL, so they are recreated whenever it changes
    override fun updatedSync(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        if (old hasChanges XdNotificationsConfig::baseUrl)
            XdVcsHostingChangesProcessor
                .all()
                .asIterable()
                .filter { it.isEnabled }
                .forEach {
                    val service = it.getService()
                    try {
                        service.deleteHook(it, it.getCredentials())
                        // Cleared only after a successful delete, so a failed delete leaves the
                        // old hookId in place.
                        it.hookId = null
                    } catch (e: Exception) {
                        it.logException(e, "Exception when deleting hook", false, false)
                    }
                    // Creation is attempted even when the delete threw, so each processor still
                    // gets a new hook.
                    try {
                        service.createHook(it)
                    } catch (e: Exception) {
                        it.logException(e, "Failed to crate hook", true, false)
                    }
                }
    }
}
