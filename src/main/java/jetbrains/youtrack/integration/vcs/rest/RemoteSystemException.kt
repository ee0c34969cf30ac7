/*
 * Serves as the base for errors raised while talking to a remote system, and makes each subclass
 * report a numeric code.
 */
package jetbrains.youtrack.integration.vcs.rest

/**
 * Exception for errors occurred during communication with remote system.
 */
abstract class RemoteSystemException : RuntimeException {
    /**
     * Each subclass supplies this; JerseyClientExceptionWrapper derives it from the HTTP status.
     */
    abstract val code: Int

    constructor() : super()
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)
}
