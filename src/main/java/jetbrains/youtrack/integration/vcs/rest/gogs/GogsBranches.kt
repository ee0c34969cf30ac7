/*
 * Open concrete ArrayList of GogsBranch that subclasses may extend.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

import java.util.ArrayList

open class GogsBranches: ArrayList<GogsBranch>()
