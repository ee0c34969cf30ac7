// Stand-in for the host's API: issues, application metadata, project cloning and access checks.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()

    val idReadable get() = "${project.shortName}-$numberInProject"
}

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer)

    /** Names of the refactorings applied, one a line. */
    var appliedRefactorings by xdStringProp()
}

/** Called when a project is cloned, so that a plug-in can copy its own data. */
interface ProjectCloneHandler {
    enum class Prerequisites { NONE }

    val prerequisites: Prerequisites
    fun clone(source: XdProject, target: XdProject)
}

fun XdProject.isAccessible(operation: Operation): Boolean =
    xdLoggedInUser.hasPermissionInProject(if (operation == Operation.UPDATE) Permission.UPDATE_PROJECT else Permission.READ_PROJECT, entity)
