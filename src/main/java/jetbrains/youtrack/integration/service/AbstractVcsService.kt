package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

import mu.KLogging

import org.joda.time.DateTime

/**
 * What every VCS integration shares: whether it is on, who wrote a commit, and how changes are
 * stored.
 */
abstract class AbstractVcsService {
    companion object : KLogging() {
        /**
         * An issue id such as "PRJ-12": a project short name, a dash and a number.
         */
        private val ISSUE_ID = Regex("(?<![\\w-])([A-Za-z][\\w]*)-(\\d+)(?![\\w-])")
    }

    abstract val integrationType: String

    /**
     * A system property that switches the integration off when it is "true"; null for none.
     */
    open val systemPropertyName: String?
        get() = null

    fun isEnabled(server: XdVcsServer): Boolean =
        server.isEnabled && systemPropertyName.let { it == null || !java.lang.Boolean.getBoolean(it) }

    /**
     * Finds the only user with the e-mail. A user outside the users that filterOutIrrelevant keeps
     * is still returned, with notACommitter as the reason.
     */
    fun resolveUser(authorEmail: String,
                    processor: XdVcsChangeProcessor,
                    noUser: XdNoUserReason,
                    multiUser: XdNoUserReason,
                    notACommitter: XdNoUserReason): Pair<XdUser?, XdNoUserReason?> {
        val users = XdUser.query(XdUser::email eq authorEmail)
        return when (users.size()) {
            0 -> Pair(null, noUser)
            1 -> {
                val user = users.first()
                if (filterOutIrrelevant(processor, users).isEmpty()) Pair(user, notACommitter) else Pair(user, null)
            }
            else -> Pair(null, multiUser)
        }
    }

    /**
     * The users that may be authors of the processor's changes.
     */
    open fun filterOutIrrelevant(changesProcessor: XdVcsChangeProcessor, users: XdQuery<out XdUser>): XdQuery<XdUser> = users

    /**
     * Stores each change once for the processor: a version it already has is skipped. The change
     * is linked to every issue of the processor's project that its message mentions.
     */
    fun process(processor: XdVcsChangeProcessor, changes: Sequence<CommonChangeDTO>) {
        for (dto in changes) {
            val version = dto.version
            if (version == null) {
                processor.logError("Skipping a change without a version")
                continue
            }
            if (XdVcsChange.filterByMainProcessor(processor).query(XdVcsChange::version eq version).isNotEmpty()) {
                processor.logDebug("Change $version is already stored")
                continue
            }
            val change = XdVcsChange.new {
                this.version = version
                this.date = dto.date?.let { DateTime(it) }
                this.text = dto.comment
                this.branch = dto.branch
                this.user = dto.user
                this.vcsUserName = dto.vcsUserName
                this.noUserReason = dto.noUserReason
                this.processor = processor
                this.processors.add(processor)
            }
            val issues = (listOfNotNull(dto.issue) + findIssues(processor, dto.comment)).distinct()
            issues.forEach { change.issues.add(it) }
            processor.logInfo("Stored change $version for ${issues.size} issue(s)")
        }
    }

    private fun findIssues(processor: XdVcsChangeProcessor, message: String?): List<XdIssue> {
        if (message.isNullOrEmpty()) {
            return listOf()
        }
        val project = processor.project
        val numbers = ISSUE_ID.findAll(message)
            .filter { it.groupValues[1].equals(project.shortName, ignoreCase = true) }
            .mapNotNull { it.groupValues[2].toLongOrNull() }
            .toSet()
        if (numbers.isEmpty()) {
            return listOf()
        }
        return XdIssue.query(XdIssue::project eq project).asSequence().filter { it.numberInProject in numbers }.toList()
    }

    /**
     * Fills the DTO from the stored change.
     */
    fun tweakChangeDto(change: XdVcsChange, dto: CommonChangeDTO) {
        dto.version = change.version
        dto.date = change.date?.millis
        dto.comment = change.text
        dto.branch = change.branch
        dto.user = change.user
        dto.vcsUserName = change.vcsUserName
        dto.noUserReason = change.noUserReason
        dto.processor = change.processor
        dto.files = -1
    }

    abstract fun toDto(change: XdVcsChange): CommonChangeDTO
}
