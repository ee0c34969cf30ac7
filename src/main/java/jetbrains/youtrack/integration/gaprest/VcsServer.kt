/*
 * Exposes a stored VCS server as a REST entity. url, enabled and sslKey are plain properties.
 * changesProcessors reads the processors whose "server" link points at this entity, and writes to
 * it by relinking them. A request body (isPojo) instead keeps its processors in pojoValues, which
 * lets updateFrom compare the listed processors with the stored ones and delete those no longer
 * listed. Each concrete server names its processor entity type through changesProcessorType.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.StorageEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * The REST entity of a server that changes processors take their changes from.
 */
abstract class VcsServer<Type : ChangesProcessor> : DatabaseEntity() {

    var url by string()

    var enabled by boolean()

    var sslKey by directed(StorageEntry::class)

    override val xdEntity: XdVcsServer get() = entity.toXd()

    /**
     * The processors of a stored server, or those a request lists. Adding a processor moves it to
     * this server.
     */
    @Suppress("UNCHECKED_CAST")
    val changesProcessors: MutableCollection<Type>
        get() = if (isPojo) pojoValues.getOrPut("changesProcessors") { mutableListOf<Type>() } as MutableCollection<Type>
        else Processors()

    /**
     * The stored entity type of this server's processors, supplied by each concrete server.
     */
    abstract fun changesProcessorType(): XdEntityType<*>

    /**
     * Editing a server needs UPDATE_PROJECT.
     */
    override fun canUpdate(): Boolean = xdLoggedInUser.hasPermission(Permission.UPDATE_PROJECT)

    /**
     * Copies the provided properties; processors the request no longer lists are deleted.
     */
    open fun updateFrom(that: Entity) {
        apply(this, that, VcsServer<*>::url)
        apply(this, that, VcsServer<*>::enabled)
        apply(this, that, VcsServer<*>::sslKey)
        // This runs only when the request carries the list. A body without changesProcessors
        // leaves every processor in place, while an empty list deletes all of them.
        if (that.provides<VcsServer<*>>(VcsServer<*>::changesProcessors)) {
            val kept = (that as VcsServer<*>).changesProcessors.map { it.xdEntity }
            // The deletion goes through XdVcsChangeProcessor.delete, which also removes the
            // changes stored for the processor.
            changesProcessors.map { it.xdEntity }.filter { it !in kept }.forEach { it.delete() }
        }
    }

    /**
     * A live view with no cache. Each size or iterator call scans all stored processors and keeps
     * those linked to this server, so every call pays for a full scan.
     */
    private inner class Processors : AbstractMutableCollection<Type>() {
        @Suppress("UNCHECKED_CAST")
        private fun stored() = XdVcsChangeProcessor.all().asSequence()
            .filter { it.entity.getLink("server") == entity }
            .map { XodusDatabase.wrap(it.entity) as Type }.toMutableList()

        override val size get() = stored().size
        override fun iterator() = stored().iterator()

        /**
         * Server is a single link, so setting it moves the processor away from any previous
         * server. The call always reports a change.
         */
        override fun add(element: Type): Boolean {
            element.xdEntity.server = xdEntity
            return true
        }

        /**
         * This only unlinks; the processor entity itself stays stored. It returns false when the
         * processor belongs to another server.
         */
        override fun remove(element: Type) = element.entity.getLink("server") == entity && element.entity.deleteLink("server", entity)
    }
}
