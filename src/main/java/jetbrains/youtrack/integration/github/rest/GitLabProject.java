/*
 * Project fields read from GitLab JSON. getRepoId matches path_with_namespace and returns id.
 */
package jetbrains.youtrack.integration.github.rest;

public class GitLabProject {
    public String path;
    public String id;
    public GitLabUser owner;
    public GitLabNamespace namespace;
    public String path_with_namespace;
}
