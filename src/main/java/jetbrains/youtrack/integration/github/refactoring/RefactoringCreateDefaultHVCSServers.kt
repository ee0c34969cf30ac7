/*
 * Creates one GitHub, one GitLab and one Bitbucket Cloud server entity, each through a bare new()
 * with no properties set here, then marks the refactoring applied.
 */
package jetbrains.youtrack.integration.github.refactoring

import jetbrains.youtrack.integration.github.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.github.persistence.XdGitHubServer
import jetbrains.youtrack.integration.github.persistence.XdGitLabServer
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.XdEntityType

class RefactoringCreateDefaultHVCSServers : XdRefactoring() {

    override fun getName() = "Create GitHub and Bitbucket servers, hookId int->long"

    /**
     * One server entity of each hosting type is created.
     */
    override fun apply(meta: XdApplicationMetaData) {
        XdGitHubServer.new()
        XdGitLabServer.new()
        XdBitBucketCloudServer.new()
        // Reached only after all three new() calls have returned, within the same apply call.
        markApplied()
    }

}
