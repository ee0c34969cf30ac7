// Stand-in for the host's API: a message key with its arguments.
package jetbrains.mps.internationalization.runtime

import jetbrains.youtrack.api.l10n.localizer

class LocalizationObject(val key: String, val args: Array<out Any?> = emptyArray()) {
    override fun toString() = localizer.localizedMsg(key, *args)
}
