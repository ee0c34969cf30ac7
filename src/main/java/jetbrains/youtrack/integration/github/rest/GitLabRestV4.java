/*
 * Targets GitLab API v4 by changing only the URL prefix, and adds a version probe. The static get
 * method uses that probe to choose between the v4 and v3 clients.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.ws.rs.NotFoundException;

import jetbrains.exodus.entitystore.Entity;

public class GitLabRestV4 extends GitLabRest {

    public GitLabRestV4(String url, Entity sslKey) {
        super(url,sslKey);
    }

    @Override
    protected String apiPrefix() {
        return  "api/v4/";
    }

    public GitLabVersion getVersion(String token) {
        // The path is fixed rather than built from apiPrefix, so the probe always hits v4.
        return BitBucketRest.get(addHeaders(wr.path("api/v4/version"), token), GitLabVersion.class);
    }


    // falls back to the v3 API when the v4 version endpoint is not found
    public static GitLabRest get(String url, String token, Entity sslKey) {
        // Only the success or failure of the probe matters; the version it returns is ignored.
        GitLabRestV4 v4 = new GitLabRestV4(url, sslKey);
        try {
            v4.getVersion(token);
            return v4;
        } catch (Exception e) {
            // Falls back to v3 only when the cause is NotFoundException. Other failures, such as
            // auth or network errors, still return the v4 client.
            if (e.getCause() instanceof NotFoundException) {
                return new GitLabRest(url, sslKey);
            } else {
                return v4;
            }
        }

    }

}
