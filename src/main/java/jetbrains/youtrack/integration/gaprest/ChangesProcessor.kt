package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.toXd

/**
 * The REST entity of a changes processor: the connection of a project to a source of changes.
 */
abstract class ChangesProcessor : DatabaseEntity() {

    var enabled by boolean()

    var project by directed(Project::class)

    override val xdEntity: XdVcsChangeProcessor get() = entity.toXd()

    /**
     * Copies the properties every changes processor has.
     */
    fun updateBasicFrom(that: Entity) {
        apply(this, that, ChangesProcessor::enabled)
        apply(this, that, ChangesProcessor::project)
    }

    /**
     * Changing a processor needs UPDATE_PROJECT in its project.
     */
    override fun canUpdate(): Boolean = project?.let { xdLoggedInUser.hasPermissionInProject(Permission.UPDATE_PROJECT, it.entity) }
        ?: xdLoggedInUser.hasPermission(Permission.UPDATE_PROJECT)

    companion object {
        /**
         * Shows a property only to users who can see the processor.
         */
        val securityFilter = SecurityFilter { (it as ChangesProcessor).xdEntity.isAccessible(xdLoggedInUser) }
    }
}
