/*
 * For every API key that has an `owner` link, removes that key from the owner's `apiKeys` link and
 * leaves the key's own `owner` link in place.
 */
package jetbrains.youtrack.integration.github.refactoring

import jetbrains.charisma.user.XdApiKey
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

open class RefactoringSwitchApiKeyOwners() : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdApiKey.all().asSequence().forEach {
            val oldOwner = it.entity.getLink("owner")
            // Keys with no owner are skipped.
            if (oldOwner != null) {
                oldOwner.deleteLink("apiKeys", it.entity)
            }
        }
        markApplied()
    }
}
