// Stand-in for the host's API: the REST entity of a project.
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd

open class Project : DatabaseEntity() {
    var shortName by string()
    var name by string()
    val archived by boolean()

    override val xdEntity: XdProject get() = entity.toXd()
}
