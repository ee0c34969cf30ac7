package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.service.AbstractVcsService

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

/**
 * Connects a project to a source of changes on a server.
 */
abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChangeProcessor>("ChangesProcessor", LegacyStoreContainer)

    var project by xdLink1(XdProject)

    var server by xdLink1(XdVcsServer)

    var enabled by xdBooleanProp()

    /**
     * The same stored value as enabled.
     */
    @set:JvmName("setIsEnabled")
    var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    /**
     * With no groups the changes are visible to everyone who can read the project.
     */
    val visibleForGroups by xdLink0_N(XdUserGroup)

    var taxidermy by xdBooleanProp()

    var addComments by xdBooleanProp()

    /**
     * The changes the processor stored go with it.
     */
    override fun delete() {
        XdVcsChange.filterByMainProcessor(this).toList().forEach { it.delete() }
        super.delete()
    }

    fun isAccessible(user: XdUser): Boolean =
        user.hasPermissionInProject(Permission.READ_PROJECT, project.entity) &&
            (visibleForGroups.isEmpty() || visibleForGroups.asSequence().any { user in it.aggregatedUsers })

    fun logInfo(message: String) {
        AbstractVcsService.logger.info { logPrefix() + message }
    }

    fun logError(message: String) {
        AbstractVcsService.logger.error { logPrefix() + message }
    }

    fun logDebug(message: String) {
        AbstractVcsService.logger.debug { logPrefix() + message }
    }

    /**
     * An error is logged at error level and anything else as a warning. The stack trace goes
     * with the message only when asked for, and to the debug level otherwise.
     */
    fun logException(e: Throwable, message: String, error: Boolean, withStackTrace: Boolean) {
        val text = "${logPrefix()}$message: ${e.message ?: e.javaClass.name}"
        when {
            error && withStackTrace -> AbstractVcsService.logger.error(e) { text }
            error -> AbstractVcsService.logger.error { text }
            withStackTrace -> AbstractVcsService.logger.warn(e) { text }
            else -> AbstractVcsService.logger.warn { text }
        }
        if (!withStackTrace) {
            AbstractVcsService.logger.debug(e) { text }
        }
    }

    /**
     * The prefix of the processor's service; a processor without one is named by its project.
     */
    private fun logPrefix(): String = try {
        (this as? XdVcsHostingChangesProcessor)?.let { it.getService().getLogPrefix(it) } ?: "[${project.shortName}]: "
    } catch (e: Exception) {
        "[${entity.type} ${entity.toIdString()}]: "
    }
}

fun getVcsChangesProcessors(project: XdProject): XdQuery<XdVcsChangeProcessor> =
    XdVcsChangeProcessor.query(XdVcsChangeProcessor::project eq project)
