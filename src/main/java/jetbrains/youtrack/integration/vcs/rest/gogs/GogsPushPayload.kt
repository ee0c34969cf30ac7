/*
 * Binds the generic push payload base to the Gogs commit and repository types.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

class GogsPushPayload : BaseGogsPushPayload<GogsCommit, GogsRepository>()
