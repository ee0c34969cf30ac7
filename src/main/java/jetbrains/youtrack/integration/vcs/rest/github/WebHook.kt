/*
 * Extends the egit RepositoryHook with a nullable array of event strings.
 */
package jetbrains.youtrack.integration.vcs.rest.github

import org.eclipse.egit.github.core.RepositoryHook

class WebHook : RepositoryHook() {
    var events: Array<String>? = null
}
