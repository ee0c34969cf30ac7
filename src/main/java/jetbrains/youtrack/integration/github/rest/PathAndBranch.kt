/*
 * Holds a repository path and an optional branch, which is null when none is given.
 */
package jetbrains.youtrack.integration.github.rest

open class PathAndBranch(val path: String, val branch: String? = null)
