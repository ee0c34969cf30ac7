/*
 * Push payload that binds BaseGogsPushPayload to GiteaCommit and GiteaRepository and adds nothing
 * else.
 */
package jetbrains.youtrack.integration.vcs.rest.gitea

import jetbrains.youtrack.integration.vcs.rest.gogs.BaseGogsPushPayload

open class GiteaPushPayload: BaseGogsPushPayload<GiteaCommit, GiteaRepository>()
