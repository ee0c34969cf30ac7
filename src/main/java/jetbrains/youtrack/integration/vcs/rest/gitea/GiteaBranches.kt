/*
 * A plain ArrayList of GiteaBranch, which GiteaRest supplies as its branchesClass.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import java.util.ArrayList

open class GiteaBranches: ArrayList<GiteaBranch>()
