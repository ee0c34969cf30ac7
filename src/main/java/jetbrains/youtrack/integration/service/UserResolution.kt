package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason

/**
 * The user found for a commit author, the author's name in the VCS, and why no user (or no
 * committer) was found.
 */
class UserResolution(val user: XdUser?, val vcsUser: String?, val noUserReason: XdNoUserReason?)
