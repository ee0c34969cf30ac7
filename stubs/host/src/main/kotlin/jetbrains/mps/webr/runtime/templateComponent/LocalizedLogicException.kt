// Stand-in for the host's API: an error whose message is a message key with its arguments.
package jetbrains.mps.webr.runtime.templateComponent

import jetbrains.mps.internationalization.runtime.LocalizationObject

open class LogicException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class LocalizedLogicException(val localizationObject: LocalizationObject, cause: Throwable? = null) :
    LogicException(localizationObject.toString(), cause)
