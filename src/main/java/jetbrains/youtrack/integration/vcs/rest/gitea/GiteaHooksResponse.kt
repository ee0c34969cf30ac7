/*
 * A plain ArrayList of GiteaHook, which GiteaRest supplies as hooksResponse.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import java.util.ArrayList

open class GiteaHooksResponse: ArrayList<GiteaHook>()
