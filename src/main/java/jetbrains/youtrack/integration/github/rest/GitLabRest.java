/*
 * Calls the GitLab REST API through a JAX-RS client to list branch names, resolve a
 * "namespace/project" path to a project id, create and delete push hooks, and fetch commits. The
 * constructor configures Jackson JSON, timeouts and an SSL context from sslKey once, and keeps a
 * base WebTarget. Each call appends apiPrefix() plus a resource path, and addHeaders attaches the
 * token and a user agent. Requests and response decoding go through BitBucketRest's static
 * helpers. Subclasses change the API version by overriding apiPrefix.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.ssl.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.jackson.JacksonFeature;

import webr.framework.controller.CentralManager;

public class GitLabRest {

    /**
     * Seconds. The constructor multiplies by 1000, giving 300000 ms for both the connect and the
     * read timeout.
     */
    private static final int TIMEOUT = Integer.valueOf(300);
    /**
     * Page size for project searches, which can be overridden by the named system property. It
     * defaults to 100.
     */
    protected static final int PER_PAGE = Integer.getInteger("jetbrains.youtrack.vcs.gitlab.repos_page_size", 100);

    protected static Log log = LogFactory.getLog(GitLabRest.class);

    /**
     * Base target for the configured URL. JAX-RS path() and queryParam() return new targets, so
     * per-call paths never change wr.
     */
    protected WebTarget wr;

    public GitLabRest(String url, Entity sslKey) {
        ClientBuilder config = ClientBuilder.newBuilder();
        config.register((Class)JacksonObjectMapperProvider.class).register(JacksonFeature.class);
        config.property("jersey.config.client.connectTimeout", TIMEOUT * 1000);
        config.property("jersey.config.client.readTimeout", TIMEOUT * 1000);
        config.sslContext(((SSLContextFactory)ServiceLocator.getBean("sslContextFactory")).createContext(sslKey));

        wr = config.build().target(url);
    }

    /**
     * Overridden by GitLabRestV4. Every request URL in this class except the version probe starts
     * with this prefix.
     */
    protected String apiPrefix() {
        return  "api/v3/";
    }

    public Iterable<String> getBranches(String token, String path) {
        // The path is inserted into the URL as given.
        GitLabBranches branches = BitBucketRest.get(addHeaders(wr.
                path(apiPrefix() + "projects/" + path + "/repository/branches"), token),
                GitLabBranches.class);
        return ListSequence.fromList(branches).select(new ISelector<GitLabBranch, String>() {
            public String select(GitLabBranch it) {
                return it.name;
            }
        });
    }
    // First tries to treat the path as a user owned project: the user id is looked up by username,
    // then the project is searched among that user's projects.
    // If that fails (a 404 is the expected error), the path is treated as a group owned project.
    // When a group has the same name as a user, it is hard to surely tell whether the project is the group's or the user's.
    public String getRepoId(String token, String path) {
        // For example, "acme/tools" has two segments and tries the user route first.
        // "group/sub/tools" has three and goes straight to the group route.
        Iterable<String> pathSegments =  Sequence.fromArray(path.split("/"));
        GitLabProject project = null;

        if (Sequence.fromIterable(pathSegments).count() == 2) {
            try {
                if (log.isInfoEnabled()) {
                    log.info("Trying to retrieve " + path + " as a user owned project");
                }
                String username = Sequence.fromIterable(pathSegments).first();
                Iterable<GitLabUser> users = BitBucketRest
                        .get(addHeaders(wr.path(apiPrefix() + "users")
                                .queryParam("username", username), token), GitLabUsers.class);
                // No user with that name means the owner is taken to be a group. Several matches
                // are ambiguous and also fall through to the group route.
                if (Sequence.fromIterable(users).isEmpty()) {
                    if (log.isInfoEnabled()) {
                        log.info("Retrieved users set is empty; seems to be a group repository");
                    }
                } else if (Sequence.fromIterable(users).count() > 1) {
                    if (log.isInfoEnabled()) {
                        log.info("Retrieved more than one users with username " + username);
                    }
                } else {
                    long userId = Sequence.fromIterable(users).first().id;
                    GitLabProjects glps = BitBucketRest
                            .get(addHeaders(addCommonSearchParams(wr.path(apiPrefix() + "users/" + userId + "/projects"), Sequence.fromIterable(pathSegments).last()), token), GitLabProjects.class);
                    if (log.isInfoEnabled()) {
                        log.info("Retrieved a whole lot of " + glps.size() + " project infos");
                    }

                    project = Sequence.fromIterable(glps).findFirst(new IWhereFilter<GitLabProject>() {
                        @Override
                        public boolean accept(GitLabProject it) {
                            // Case-insensitive comparison against the full path, so "Acme/Tools"
                            // matches "acme/tools". It also drops search hits that are only
                            // partial name matches.
                            return it.path_with_namespace.equalsIgnoreCase(path);
                        }
                    });
                    if (project == null && log.isErrorEnabled()) {
                        log.error("Found no matching project among retrieved. Will try to treat " + path + " as a group project");
                    }
                }

            } catch (Exception e) {
                // Every failure on the user route is logged and swallowed, and the group route
                // always follows.
                if (e instanceof JerseyClientExceptionWrapper && ((JerseyClientExceptionWrapper)e).getCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                    if (log.isInfoEnabled()) {
                        log.info("Received 404, thus " + path + " seems to be a group project");
                    }
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("Received an unknown error will try to treat " + path + " as a group project", e);
                    }
                }
            }
        }
        if (project == null) {
            try {
                if (log.isInfoEnabled()) {
                    log.info("Trying to retrieve " + path + " as a group owned project");
                }
                // cut(1) drops the last segment, and the rest is joined with an encoded slash. For
                // example, "group/sub/tools" becomes the single group id "group%2Fsub".
                String groupFullName = IterableUtils.join(Sequence.fromIterable(pathSegments).cut(1), "%2F");
                GitLabProjects glps = BitBucketRest
                        .get(addHeaders(addCommonSearchParams(wr.path(apiPrefix() + "groups/" + groupFullName + "/projects"), Sequence.fromIterable(pathSegments).last()), token), GitLabProjects.class);

                if (log.isInfoEnabled()) {
                    log.info("Retrieved a whole lot of " + glps.size() + " project infos");
                }
                project = Sequence.fromIterable(glps).findFirst(new IWhereFilter<GitLabProject>() {
                    @Override
                    public boolean accept(GitLabProject it) {
                        return it.path_with_namespace.equalsIgnoreCase(path);
                    }
                });
                if (project == null && log.isErrorEnabled()) {
                    log.error("Found no project matching " + path + "among retrieved");
                }

            } catch (Exception e) {
                if (log.isInfoEnabled()) {
                    log.info("Received an error while trying to retrieve " + path + " as a group project", e);
                }
                // On the group route, JerseyClientExceptionWrapper errors reach the caller. Any
                // other exception is swallowed and leads to a null result.
                if (e instanceof JerseyClientExceptionWrapper ){
                    throw (JerseyClientExceptionWrapper)e;
                }
            }
        }
        // Null when neither route found an exact path match.
        return project == null?null:project.id;
    }

    /**
     * Narrows results to projects whose name matches search, one page of up to PER_PAGE.
     */
    public WebTarget addCommonSearchParams(WebTarget wt, String search) {
        return wt.queryParam("search", search).queryParam("simple", "true").queryParam("per_page", String.valueOf(PER_PAGE));
    }

    public long createHook(String token, String projectId, String hookReceiverId) {
        // hookReceiverId becomes the apiKey query parameter of the receiver URL.
        String url = BitBucketRest.getLandingUrl() + "rest/vcsHooksReceiver/gitlab?apiKey=" + hookReceiverId;

        return BitBucketRest
                .post(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "/hooks"), token),
                        javax.ws.rs.client.Entity.entity("push_events=true&url=" + url, "application/x-www-form-urlencoded")
                        , GitLabHook.class).id;
    }

    public void deleteHook(String token, String projectId, long id)  {
        BitBucketRest
                .delete(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "/hooks/" + id), token));
    }

    // returns null when the commit could not be retrieved
    public GitLabCommit getCommit(String token, String projectId, String hash) {

        try {
            return BitBucketRest
                    .get(addHeaders(wr.path(apiPrefix() + "projects/" + projectId + "/repository/commits/" + hash), token), GitLabCommit.class);
        } catch (JerseyClientExceptionWrapper ex) {
            // A 404 means the commit is absent and is not logged. Any other failure is logged.
            // Both paths fall through to return null.
            if (ex.getCode() != Response.Status.NOT_FOUND.getStatusCode() && log.isWarnEnabled()) {
                log.warn("Exception when getting a gitlab commit " + hash + " in " + projectId, ex);
            }

        } catch (Exception ex) {
            if (log.isWarnEnabled()) {
                log.warn("Exception when getting a gitlab commit " + hash + " in " + projectId, ex);
            }
        }
        return null;
    }

    protected Invocation.Builder addHeaders(WebTarget wr, String token) {
        // PRIVATE-TOKEN carries the token. The user agent reads "<name>/<version> (build
        // #<build>). Base URL: <baseUrl>", built from the central manager bean and the
        // notifications config entity.
        return wr.
            request()
            .header("PRIVATE-TOKEN", token)
            .header("user-agent",
            ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + "/" +
            ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion() + " (build #" +
            ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild() + "). Base URL: " +
            (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null));

    }
}
