/*
 * GitLab user fields decoded from JSON. getRepoId reads only id.
 */
package jetbrains.youtrack.integration.github.rest;

public class GitLabUser {
    public Long  id;

    public String username;

    public String  name;//full name

    public String email;
}
