/*
 * Carries a parsed repository path and branch, plus a flag for project-owned rather than
 * user-owned repositories.
 */
package jetbrains.youtrack.integration.github.rest.bitbucketstandalone

import jetbrains.youtrack.integration.github.rest.PathAndBranch

class BitbucketStandalonePathAndBranch(path: String, branch: String? = null, val projectRepo: Boolean)
    : PathAndBranch(path, branch)
