/*
 * Permission checks for editing and deleting a VCS hosting server whose changes processors may
 * each be tied to a project. Each check collects the projects of the attached processors and
 * requires update-project permission for every non-archived one. updateFrom also checks the
 * projects of processors being removed before delegating to the base update.
 */
package jetbrains.youtrack.integration.github.rest

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.VcsServer
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingServer
import jetbrains.youtrack.persistent.isAccessible

import kotlin.reflect.KProperty1

import kotlinx.dnq.toXd

abstract class VcsHostingServer<Type : VcsHostingChangesProcessor> : VcsServer<Type>() {

    override val xdEntity get() = entity.toXd<XdVcsHostingServer>()

    open val isPredefined: Boolean
        get() = false

    /**
     * Predefined servers are never updatable. Otherwise, with processors in an archived project A
     * and a live project B, only B needs permission.
     */
    override fun canUpdate(): Boolean {
        if (!isPredefined) {
            val projects = changesProcessors.mapNotNull { it.project }
            return hasUpdateAccessInAllAffectedProjects(projects.asSequence())
        }
        return false
    }

    open fun canDelete(): Boolean {
        val projects = changesProcessors.mapNotNull { it.project }
        // With no attached projects, the global permission alone allows deletion. Project access
        // here is checked through the entity's UPDATE accessibility.
        if (xdLoggedInUser.hasPermission(Permission.UPDATE_PROJECT)) {
            if (projects.isNotEmpty() && !projects.all { project ->
                project.archived || project.xdEntity.isAccessible(Operation.UPDATE)
            }
            ) {
                return false
            }
            return true
        }
        return false
    }

    override fun updateFrom(that: Entity) {
        if (that.provides<VcsServer<*>>(VcsServer<*>::changesProcessors)) {
            val existingProcessors = changesProcessors.map { it.xdEntity }
            val thatProcessors = (that as VcsServer<*>).changesProcessors.map { it.xdEntity }
            // Processors present now but absent from the incoming list, matched by persistent
            // entity, are being detached, so their projects must allow updates too.
            val removed = (existingProcessors - thatProcessors).map { XodusDatabase.wrap(Project::class.java, it.project.entity) }.asSequence()

            if (!hasUpdateAccessInAllAffectedProjects(removed)) {
                throw ForbiddenException()
            }
        }

        // Runs only after the check, so a ForbiddenException is thrown before any change is
        // applied.
        super.updateFrom(that)
    }

    /**
     * Only url and sslKey require project access. Other properties use the base class's canUpdate,
     * not the override above, so isPredefined is not consulted.
     */
    open fun canUpdateProperty(property: KProperty1<*, *>) = when (property.name) {
        "url", "sslKey" -> {
            val projects = changesProcessors.mapNotNull { it.project }
            hasUpdateAccessInAllAffectedProjects(projects.asSequence())
        }
        else -> super.canUpdate()
    }
}

// Archived projects are skipped; every other project needs update permission.
private fun hasUpdateAccessInAllAffectedProjects(projects: Sequence<Project>) =
    loggedInUser.hasPermission(Permission.UPDATE_PROJECT) &&
        projects.all { project ->
            project.archived || loggedInUser.hasPermissionInProject(Permission.UPDATE_PROJECT, project.entity)
        }
