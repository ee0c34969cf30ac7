/*
 * Gives deserialization a concrete class for a JSON array of GogsHook objects.
 */
package jetbrains.youtrack.integration.vcs.rest.gogs

class GogsHooksResponse: ArrayList<GogsHook>()
