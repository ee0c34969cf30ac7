/*
 * Moves the repository coordinates stored on GitLab, Bitbucket and GitHub changes processors into
 * the single `path` property, then erases the old raw properties. `apply` walks each processor
 * type in turn. For each entity it reads the old values through `get`, builds and writes `path`,
 * and calls `clearObsolete` to null `repoOwnerName`, `repoName` and the fields specific to that
 * type. `markApplied` runs only after all three loops.
 */
package jetbrains.youtrack.integration.github.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.integration.github.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdGithubChangesProcessor
import jetbrains.youtrack.integration.github.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

class RefactoringMigrateToRepositoryPath : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        XdGitLabChangesProcessor.all().asSequence().forEach {
            // An empty owner name counts as missing, so the GitLab `login` is used instead.
            val pathName = getRepoOwnerName(it)?.let { if(it.isNotEmpty()) it else null } ?: get(it, "login")
            // A stored handle wins outright; otherwise owner and repo are joined and every space
            // is removed, e.g. "My Group" and "app" give "MyGroup/app".
            val handle = get(it, "handle") ?:
                    "$pathName/${getRepoName(it)}".replace(" ", "")
            it.path = handle
            clearObsolete(it, "handle", "login")
        }
        XdBitBucketChangesProcessor.all().asSequence().forEach {
            val project = get(it, "slug") ?: getRepoName(it)
            // A null owner leaves an empty prefix, so slug "web" gives "/web"; owner "acme" gives
            // "Acme/web".
            it.path = "${ getRepoOwnerName(it)?.capitalize() ?: "" }/$project"
            clearObsolete(it, "slug")
        }
        XdGithubChangesProcessor.all().asSequence().forEach {
            it.path = "${getRepoOwnerName(it)}/${getRepoName(it)}"
            clearObsolete(it, "login", "password")
        }
        markApplied()
    }

    private fun  clearObsolete(it: XdVcsHostingChangesProcessor, vararg additionals: String) {
        // Setting a primitive property to null clears the stored value on the raw entity.
        PrimitiveAssociationSemantics.set(it.entity, "repoOwnerName", null)
        PrimitiveAssociationSemantics.set(it.entity, "repoName", null)
        additionals.forEach { additional ->
            PrimitiveAssociationSemantics.set(it.entity, additional, null)
        }
    }

    private fun getRepoName(it: XdVcsHostingChangesProcessor): String? {
        return get(it, "repoName")
    }

    private fun getRepoOwnerName(it: XdVcsHostingChangesProcessor): String? {
        return get(it, "repoOwnerName")
    }

    private fun get(it: XdVcsHostingChangesProcessor, name: String): String? {
        // Reads the raw string property, with null as the default when it is absent.
        return PrimitiveAssociationSemantics.get(it.entity, name, String::class.java, null) as String?
    }
}
