/*
 * Keeps webhooks on a hosted VCS service in step with changes-processor entities. The listener
 * registers itself with the events multiplexer once Spring has set its properties. It then reacts
 * to each processor being added, updated or removed. While the application is running, it creates
 * the API key and hook on add or enable, removes both on disable, recreates the hook on a path
 * change, and pings the service when credentials change. Removal deletes the hook whatever the
 * application state.
 */
package jetbrains.youtrack.integration.vcs.plugin

import javax.ws.rs.BadRequestException

import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.hasChanges

import mu.KLogging

import org.springframework.beans.factory.InitializingBean

class HostedVcsRepoChangesListener : XdEntityListener<XdVcsHostingChangesProcessor>, InitializingBean {
    /**
     * Must be injected before afterPropertiesSet runs, or the lateinit access throws.
     */
    lateinit var eventsMultiplexer: IEventsMultiplexer

    companion object : KLogging()

    override fun afterPropertiesSet() {
        eventsMultiplexer.addListener(XdVcsHostingChangesProcessor, this)
    }

    override fun addedSyncBeforeConstraints(added: XdVcsHostingChangesProcessor) {
        // In any state other than RUNNING, the added processor gets no API key and no hook.
        if (!isCorrectStage()) return
        if (added.isEnabled) {
            createApiKeyIfNeeded(added)
            added.getService().createHook(added)
        }
    }

    override fun updatedSyncBeforeConstraints(old: XdVcsHostingChangesProcessor, current: XdVcsHostingChangesProcessor) {
        if (!isCorrectStage()) return

        if (current.hasChanges(XdVcsHostingChangesProcessor::enabled)) {
            // The enabled flag still changes here, but no hook or key work is done while the
            // parent server is disabled.
            if (!current.server.isEnabled) {
                val action: String = if (current.enabled) "enable" else "disable"
                logger.warn { "Can not $action the integration as its parent server is disabled" }
                return
            }
            createApiKeyIfNeeded(current)
            if (current.enabled) {
                // enabled
                current.getService().createHook(current)
            } else {
                // disabled
                old.getService().deleteHook(old, current.getCredentials())
                current.hookId = null
                val apiKey = current.apiKey
                // The reference is cleared before the key entity is deleted, so the processor
                // never points at a deleted key.
                current.apiKey = null
                apiKey?.delete()
            }
        } else if (current.hasChanges(XdVcsHostingChangesProcessor::path)) {
            createApiKeyIfNeeded(current)
            // The hook and id are cleared before the enabled check, so a disabled processor keeps
            // no reference to the hook for the old path.
            current.hookId = null
            current.id = null
            if (!current.isEnabled) {
                return
            }
            // the old hook lives on the old server when the server was changed too
            old.getService().deleteHook(old,
                if (current.hasChanges(XdVcsHostingChangesProcessor::server)) old.getCredentials() else current.getCredentials())

            current.getService().createHook(current)
        } else if (current.enabled && current.hasChangesInCredentials()) {
            try {
                current.getService().ping(current)
            } catch (e: Throwable) {
                throw BadRequestException(
                    localizer.localizedMsg("GithubRepoChangesListener.Invalid_credentials"), e
                )
            }
        }
    }

    override fun removedSyncAfterConstraints(removed: XdVcsHostingChangesProcessor) {
        // Runs after constraints and, unlike add and update, without the RUNNING check.
        removed.getService().deleteHook(removed, removed.getCredentials())
    }

    private fun createApiKeyIfNeeded(proc: XdVcsHostingChangesProcessor) {
        if (proc.apiKey == null) {
            proc.apiKey = XdApiKey.create()
        }
    }


    private fun isCorrectStage() = applicationStateHolder.get() == ApplicationState.RUNNING
}
