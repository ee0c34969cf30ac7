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
     * One server entity of each hosting type is created; the variables are never read, which is
     * why the unused-variable warning is suppressed.
     */
    @Suppress("UNUSED_VARIABLE")
    override fun apply(meta: XdApplicationMetaData) {
        val server = XdGitHubServer.new()
        val server2 = XdGitLabServer.new()
        val server3 = XdBitBucketCloudServer.new()
        markApplied()
    }

}
