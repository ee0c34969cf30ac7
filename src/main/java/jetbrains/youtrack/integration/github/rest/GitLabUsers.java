/*
 * A concrete list type, so a JSON array of users can be decoded as GitLabUser elements.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.ArrayList;

public class GitLabUsers extends ArrayList<GitLabUser> {
}
