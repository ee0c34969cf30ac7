/*
 * Copies every BitBucket, GitLab and GitHub changes processor attached to a source project onto a
 * target project when the project is cloned. For each matching processor it creates a new entity
 * of the same kind, copies that kind's own credential fields, then fills the shared fields through
 * cloneVcsChangeProcessor and cloneVcsHostingChangeProcessor. Every copy starts disabled and has
 * no hook id.
 */
package jetbrains.youtrack.integration.github.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.ProjectCloneHandler
import jetbrains.youtrack.persistent.ProjectCloneHandler.Prerequisites
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class VcsProjectCloneHandler : ProjectCloneHandler {

    /**
     * Each query keeps only processors whose project equals source and loads them into a list
     * before the copies are made. Each source processor gives exactly one copy, so a source with
     * two GitLab processors yields two GitLab processors on target. A source with none creates
     * nothing.
     */
    override fun clone(source: XdProject, target: XdProject) {
        XdBitBucketChangesProcessor.all()
                .filter { it.project.eq(source) }
                .toList()
                .forEach { c ->
                    XdBitBucketChangesProcessor.new {
                        project = target
                        password = c.password
                        login = c.login
                        cloneVcsChangeProcessor(this, c)
                        cloneVcsHostingChangeProcessor(this, c)
                    }
                }
        XdGitLabChangesProcessor.all()
                .filter { it.project.eq(source) }
                .toList()
                .forEach { c ->
                    XdGitLabChangesProcessor.new {
                        project = target
                        token = c.token
                        cloneVcsChangeProcessor(this, c)
                        cloneVcsHostingChangeProcessor(this, c)
                    }
                }
        XdGithubChangesProcessor.all()
                .filter { it.project.eq(source) }
                .toList()
                .forEach { c ->
                    XdGithubChangesProcessor.new {
                        project = target
                        oauthToken = c.oauthToken
                        cloneVcsChangeProcessor(this, c)
                        cloneVcsHostingChangeProcessor(this, c)
                    }
                }
    }

    private fun cloneVcsChangeProcessor(target: XdVcsChangeProcessor, source: XdVcsChangeProcessor) {
        target.server = source.server
        // The copy is disabled whatever the source's enabled flag is.
        target.enabled = false
        // The source's groups are added to the target's group set, so both processors refer to the
        // same group entities.
        target.visibleForGroups.addAll(source.visibleForGroups)
        target.taxidermy = source.taxidermy
        target.addComments = source.addComments
    }

    private fun cloneVcsHostingChangeProcessor(target: XdVcsHostingChangesProcessor, source: XdVcsHostingChangesProcessor) {
        target.path = source.path
        target.branch = source.branch
        target.committers = source.committers
        // The hook id is cleared rather than copied, so the copy does not point at the source's
        // hook.
        target.hookId = null
    }

    /**
     * The handler declares no prerequisites.
     */
    override val prerequisites = Prerequisites.NONE
}
