/*
 * Base logic for VCS hosting integrations that turns webhook payloads into change DTOs for a
 * changes processor. Subclasses read the branch, repository path and commit list from a payload,
 * give each commit a version string, resolve its author, build the DTO and supply the REST client.
 * This class checks the payload's repository and branch spec, drops commits whose authors are
 * outside the committers group, and passes the rest to the inherited process overload. Hook and
 * ping calls go to the client from getRest, and nearly every method casts the processor to
 * XdVcsHostingChangesProcessor.
 */
package jetbrains.youtrack.integration.vcs.service

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.charisma.service.userFields
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.integration.github.persistence.CredentialsDto
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingServer
import jetbrains.youtrack.integration.misc.BranchSpec
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.rest.VcsRestClient
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.first
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.size

/**
 * O is the payload type read by getBranch, getRepositoryPath and getCommits, and C is the commit
 * type that toDto and resolveUser work on.
 */
abstract class VcsHostingService<O : Any, C : Any> : AbstractVcsService() {

    open fun getCommit(changesProcessor: XdVcsChangeProcessor, hash: String): CommonChangeDTO? {
        return (getRest(changesProcessor) as VcsRestClient<XdVcsChangeProcessor>).getCommit(changesProcessor, hash)
    }

    /**
     * A missing API key throws before any REST call. On success the hook id the client returns is
     * stored on the processor.
     */
    fun createHook(changesProcessor: XdVcsChangeProcessor) {
        val vcsRoot = changesProcessor as XdVcsHostingChangesProcessor
        val apiKey = vcsRoot.apiKey?.key
            ?: throw IllegalArgumentException("Repo's API key has no value")
        changesProcessor.logInfo("Creating hook")
        val rest = getRest(changesProcessor) as VcsRestClient<XdVcsChangeProcessor>
        vcsRoot.hookId = rest.createHook(changesProcessor, apiKey)
    }

    /**
     * Failures are logged and not rethrown, so callers carry on even when the remote hook could
     * not be removed.
     */
    fun deleteHook(changesProcessor: XdVcsChangeProcessor, creds: CredentialsDto) {
        changesProcessor.logInfo("Deleting hook")
        try {
            (getRest(changesProcessor) as VcsRestClient<XdVcsChangeProcessor>).deleteHook(changesProcessor, creds)
        } catch (e: Exception) {
            changesProcessor.logException(e, "Failed to delete hook", false, false)
        }
    }

    fun ping(changesProcessor: XdVcsChangeProcessor) {
        (getRest(changesProcessor) as VcsRestClient<XdVcsChangeProcessor>).ping(changesProcessor)
    }

    /**
     * The payload's repository path must equal the processor's path, ignoring case, or nothing is
     * processed. Commits on a branch outside the spec are only logged.
     */
    fun process(processor: XdVcsChangeProcessor, payload: O) {
        val repositoryPathFromPayload = getRepositoryPath(payload, processor)
        if (!(processor as XdVcsHostingChangesProcessor).path.equals(repositoryPathFromPayload, ignoreCase = true)) {
            processor.logError("Processor is not set to process changes from repository $repositoryPathFromPayload")
            return
        }

        val branch = getBranch(payload)
        val logicalBranch = matchesBranchSpec(processor, branch)
        val commits = getCommits(payload)

        if (logicalBranch == null) {
            logBranchDoesNotMatch(processor, commits, branch)
            return
        }

        // Commits whose authors are outside the committers group come back null and are dropped.
        // Each kept DTO gets the logical branch name, not the raw one from the payload.
        val changes = commits.mapNotNull { commit -> toDto(processor, commit, enforceCommitersGroup = true)?.apply { this.branch = logicalBranch } }
        if (changes.isNotEmpty()) {
            process(processor, changes.asSequence())
        }
        // This still runs when no DTO was produced, so subclasses can handle truncated payloads.
        processTruncatedPayload(processor, payload, branch)
    }

    // Does nothing by default; subclasses may handle payloads that do not carry all commits
    open fun processTruncatedPayload(processor: XdVcsChangeProcessor, payload: O, branch: String) {}

    /**
     * A commit whose author has no YouTrack user is still turned into a DTO; this is only logged.
     * It is skipped only when a user was found, enforcement is on and the reason is
     * VCS_NOT_IN_COMMITTERS_GROUP.
     */
    fun toDto(processor: XdVcsChangeProcessor, commit: C, enforceCommitersGroup: Boolean): CommonChangeDTO? {
        val ur = resolveUser(processor, commit)
        val user = ur.user
        if (user == null) {
            processor.logDebug("Could not find YouTrack user for ${ur.vcsUser} when processing ${getVersion(commit)}")
        } else if (enforceCommitersGroup && ur.noUserReason == XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP) {
            processor.logInfo("Skipping commit ${getVersion(commit)} by vcs user ${ur.vcsUser} (YouTrack user ${user.login}) since they do not belong to the committers group")
            return null
        }
        return createDto(commit, processor, ur)
    }

    /**
     * Returns the logical branch name, or null when the branch does not match. With no spec,
     * "main" comes back unchanged. Only an empty spec counts as absent, so a whitespace-only spec
     * still goes to BranchSpec.match.
     */
    open fun matchesBranchSpec(processor: XdVcsChangeProcessor, branchName: String) = if ((processor as XdVcsHostingChangesProcessor).branch.let { it !== null && it.isNotEmpty() }) {
        BranchSpec.match(processor.branch!!, branchName)
    } else {
        branchName
    }

    protected abstract fun getBranch(payload: O): String

    protected abstract fun getRepositoryPath(payload: O, processor: XdVcsChangeProcessor): String?

    protected abstract fun getCommits(payload: O): List<C>

    protected abstract fun createDto(commit: C, processor: XdVcsChangeProcessor, userResolution: UserResolution): CommonChangeDTO

    protected abstract fun getVersion(commit: C): String

    abstract fun resolveUser(processor: XdVcsChangeProcessor, commit: C): UserResolution

    /**
     * The VCS user name falls back to the email: a null author name with email "a@b" yields
     * vcsUser "a@b".
     */
    protected fun resolveUser(processor: XdVcsChangeProcessor, authorName: String?, authorEmail: String, noUserError: XdNoUserReason, multiUserError: XdNoUserReason, notACommiterError: XdNoUserReason): UserResolution {
        val res = resolveUser(authorEmail, processor, noUserError, multiUserError, notACommiterError)
        return UserResolution(res.first, authorName ?: authorEmail, res.second)
    }

    open fun getLogPrefix(changesProcessor: XdVcsChangeProcessor): String {
        val processor = changesProcessor as XdVcsHostingChangesProcessor
        // A spec "main\ndev" becomes " (branch spec: main|dev)". With no spec, nothing is
        // appended.
        val branchDesc = changesProcessor.getOneLineBrachSpec().let { if (it.isEmpty()) "" else " (branch spec: $it)" }
        return "[${(changesProcessor.server as XdVcsHostingServer).integrationType} Integration ${changesProcessor.project.shortName}<-${processor.path}$branchDesc]: "
    }

    private fun logBranchDoesNotMatch(processor: XdVcsHostingChangesProcessor, dtos: List<C>, branch: String) {
        // With more than one commit the message uses the plural "commits" and "their".
        val multiple = dtos.size > 1
        processor.logInfo("Skipped commit${if (multiple) "s " else " "} ${dtos.joinToString(",") { getVersion(it) }} since ${if (multiple) "their" else "its"} branch ($branch) does not match the spec ${processor.getOneLineBrachSpec()}")
    }

    // Multi-line branch specs are shown on one line, separated by '|'
    private fun XdVcsHostingChangesProcessor.getOneLineBrachSpec() = if (branch.isNullOrBlank()) "" else branch!!.replace("\n", "|")

    protected abstract fun getRest(changesProcessor: XdVcsChangeProcessor): VcsRestClient<*>

    override fun filterOutIrrelevant(changesProcessor: XdVcsChangeProcessor, users: XdQuery<out XdUser>): XdQuery<XdUser> {
        val repo = changesProcessor as XdVcsHostingChangesProcessor
        // If the committers group is the all-users group, the query comes back unchanged.
        // Otherwise it is narrowed to users who are in that group.
        return if (repo.committers.allUsersGroup) users
        else repo.committers.aggregatedUsers.intersect(users)
    }

    /**
     * Only a project with exactly one assignee group uses that group. A null project, or zero or
     * several groups, falls back to the all-users group.
     */
    fun findCommittersGroup(project: XdProject?): XdUserGroup {
        return project?.let {
            val assigneeGroups = userFields.getAssigneeGroups(it)
            if (assigneeGroups.size() == 1) assigneeGroups.first() else xdAllUsersGroup
        } ?: xdAllUsersGroup
    }
}
