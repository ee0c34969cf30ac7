/*
 * Branch entry carrying only its name, open for extension.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

open class GogsBranch {
    lateinit var name: String
}
