/*
 * Defines an abstract persistent change processor for a VCS hosting repository, stored under the
 * entity type name "GithubCloneChangesProcessor" and indexed by path, project and server together.
 * Subclasses supply the hosting service, credentials and change URLs, and creation links each new
 * processor to that service's committers group.
 */
package jetbrains.youtrack.integration.github.persistence

import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.service.VcsHostingService

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

abstract class XdVcsHostingChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdNaturalEntityType<XdVcsHostingChangesProcessor>("GithubCloneChangesProcessor", LegacyStoreContainer) {
        override val compositeIndices: List<List<KProperty1<XdVcsHostingChangesProcessor, *>>>
            get() {
                // Project and server are not declared here, so they come from the superclass; the
                // index covers all three together.
                return listOf(listOf(XdVcsHostingChangesProcessor::path, XdVcsHostingChangesProcessor::project, XdVcsHostingChangesProcessor::server))
            }
    }

    var path by xdStringProp()

    var branch by xdStringProp()

    var committers by xdLink1(XdUserGroup)

    var hookId by xdStringProp()

    var id by xdStringProp()

    var apiKey by xdLink0_1(XdApiKey)


    /**
     * Runs when a new entity is created; committers is a required single link, so it is filled at
     * once from getService().findCommittersGroup(null).
     */
    override fun constructor() {
        super.constructor()
        isEnabled = true
        committers = getService().findCommittersGroup(null)
    }

    abstract fun getService(): VcsHostingService<Any, Any>

    abstract fun getCredentials(): CredentialsDto

    /**
     * Throws NullPointerException when the change has no version; otherwise the URL comes from the
     * subclass's string overload.
     */
    protected open fun getChangeUrl(changeDto: CommonChangeDTO): String {
        val version = changeDto.version!!
        return getChangeUrl(version)
    }

    abstract fun getChangeUrl(version: String): String

    abstract fun hasChangesInCredentials(): Boolean
}
