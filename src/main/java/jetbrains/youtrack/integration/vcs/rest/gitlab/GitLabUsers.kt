/*
 * Concrete ArrayList subclass of GitLabUser whose element type stays readable at runtime.
 */
package jetbrains.youtrack.integration.vcs.rest.gitlab

import java.util.ArrayList

class GitLabUsers: ArrayList<GitLabUser>() {

}
