/*
 * Calls the GitHub API through the egit client library on behalf of a repository entity whose
 * "path" field holds "owner/name". It can create, delete and read the repository's "web" hook,
 * list branch names and fetch a single commit. Each public call builds a fresh client from the
 * stored base URL and an OAuth token. For github.com and gist.github.com the client targets
 * api.github.com; any other host goes through GitHubCli, which applies the SSL context built from
 * sslKey. I/O failures become GithubException, except in getCommit, which returns null instead.
 */
package jetbrains.youtrack.integration.github.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.ssl.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryBranch;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.RepositoryHook;
import org.eclipse.egit.github.core.UserPlan;
import org.eclipse.egit.github.core.client.DateFormatter;
import org.eclipse.egit.github.core.client.EventFormatter;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.event.Event;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.RepositoryService;

public class GitHubRest {

    /**
     * The hook is built under this name and later found by it, so getHook(token, owner, name) only
     * recognizes hooks that createHook made.
     */
    public final static String HOOK_NAME = "web";
    public final static String COMMTITTERS = "committers";
    public final static String BRANCH = "branch";

    protected static Log log = LogFactory.getLog(GitHubRest.class);

    /**
     * Base URL parsed by createClient on every call. Its host decides whether the public API host
     * or a GitHubCli with sslKey is used.
     */
    private String url;
    private Entity sslKey;

    public GitHubRest(String url, Entity sslKey) {
        this.url = url;
        this.sslKey = sslKey;
    }

    /*
        returns hook id
    */
    public long createHook(Entity repo) {
        // The token is read from the entity's "oauthToken" field, unlike deleteHook, which takes
        // the token as an argument.
        if (log.isInfoEnabled()) {
            log.info("Creating a hook in " + (String) PrimitiveAssociationSemantics.get(repo, "path", String.class, null));
        }
        try {
            RepositoryService service = getRepositoryService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));
            Repository repository = service.getRepository(getOwner(repo), getName(repo));
            // The hook body comes from getHook(repo), so it carries the entity's enabled flag and
            // its hookId when that is nonzero.
            RepositoryHook result = service.createHook(repository, getHook(repo));
            return result.getId();
        } catch (RequestException e) {
            // A 404 when creating a hook is reported as missing admin permission on the
            // repository, with a localized message. Every other status is wrapped unchanged.
            if (e.getStatus() == 404) {
                throw new GithubException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GitHubRest.You_do_not_have_admin_permission_on_the_repository", new Object[0]), e);
            }
            throw new GithubException(e);
        } catch (IOException ex) {
            throw new GithubException(ex);
        }
    }

    /*
        token - oauth access_token
    */
    public void deleteHook(Entity repo, String token) {
        if (log.isInfoEnabled()) {
            log.info("Deleting a hook in " + (String) PrimitiveAssociationSemantics.get(repo, "path", String.class, null));
        }
        RepositoryService service = getRepositoryService(token);

        try {
            // The stored Long hookId is narrowed to int for the egit call. It must be set, because
            // unboxing a null value would throw.
            service.deleteHook(service.getRepository(getOwner(repo), getName(repo)), (int)(((Long) PrimitiveAssociationSemantics.get(repo, "hookId", Long.class, null)).longValue()));
        } catch (IOException exception) {
            throw new GithubException(exception);
        }
    }

    /**
     * When a "web" hook exists, its id and active flag are copied into the entity and the method
     * returns true. Otherwise the entity is left untouched.
     */
    public boolean getHookSettingsForRepo(Entity repo) {
        RepositoryHook hook = getHook((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null), getOwner(repo), getName(repo));
        if (hook != null) {
            PrimitiveAssociationSemantics.set(repo, "hookId", Long.valueOf(hook.getId()), Long.class);
            PrimitiveAssociationSemantics.set(repo, "enabled", Boolean.valueOf(hook.isActive()), Boolean.class);
            return true;
        } else {
            return false;
        }
    }

    public Iterable<String> getBranches(String token, String path) throws GithubException {
        if (log.isInfoEnabled()) {
            log.info("Retrieving branches from " + path);
        }
        RepositoryService service = getRepositoryService(token);

        try {
            // The path is split before any request is made. A path that is not exactly
            // "owner/name" throws IllegalArgumentException, which the IOException handler does not
            // catch.
            List<RepositoryBranch> branches = service.getBranches(service.getRepository(getOwner(path), getName(path)));

            // The branches are copied into a list and each one is mapped to its name.
            return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryBranch>(), branches)).select(new ISelector<RepositoryBranch, String>() {
                @Override
                public String select(RepositoryBranch it) {
                    return it.getName();
                }
            });
        } catch (IOException exception) {
            throw new GithubException(exception);
        }
    }

    public RepositoryHook getHook(String token, String ownerName, String repoName) throws GithubException {
        if (log.isInfoEnabled()) {
            log.info("Retrieving hook settings for " + ownerName + "/" + repoName);
        }
        RepositoryService service = getRepositoryService(token);

        try {
            // Takes the first hook whose name equals "web". getHookSettingsForRepo treats a null
            // result as "no hook".
            return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryHook>(), service.getHooks(service.getRepository(ownerName, repoName)))).where(new IWhereFilter<RepositoryHook>() {
                @Override
                public boolean accept(RepositoryHook it) {
                    return isEqual(it.getName(), HOOK_NAME);
                }
            }).first();
        } catch (IOException exception) {
            throw new GithubException(exception);
        }
    }

    /**
     * The id is set only when hookId is nonzero, so 0 means the hook has not been created yet. The
     * config sends payloads as JSON to the landing URL's GitHub receiver, and the apiKey entity's
     * key is used both as a query parameter and as the secret. insecure_ssl "0" keeps certificate
     * checks on. Only push and pull_request events are subscribed.
     */
    private RepositoryHook getHook(Entity repo) {
        WebHook hook = new WebHook();
        hook.setName(HOOK_NAME);
        hook.setActive((Boolean) PrimitiveAssociationSemantics.get(repo, "enabled", Boolean.class, null));

        // hookId must be non-null here, because it is unboxed for the comparison.
        if (((Long) PrimitiveAssociationSemantics.get(repo, "hookId", Long.class, null)).longValue() != 0L) {
            hook.setId((Long) PrimitiveAssociationSemantics.get(repo, "hookId", Long.class, null));
        }

        // Keys and values pair up by position, so the order of the two arrays must match.
        Map<String, String> config = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{"url", "content_type", "insecure_ssl", "secret"}).
                withValues(new String[]{BitBucketRest.getLandingUrl() + "rest/vcsHooksReceiver/github?apiKey=" + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "apiKey"), "key", String.class, null), "json", "0", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "apiKey"), "key", String.class, null)});
        hook.setConfig(config);

        hook.setEvents(new String[]{"push", "pull_request"});
        return hook;
    }

    /**
     * A new service and client are made for each call, so nothing is shared between tokens.
     */
    private RepositoryService getRepositoryService(String token) {
        return new ExtendedRepositoryService(getClient(token));
    }

    private CommitService getCommitService(String token) {
        return new CommitService(getClient(token));
    }

    private GitHubClient getClient(String oauthToken) {
        GitHubClient client = createClient(url);
        client.setOAuth2Token(oauthToken);
        return client;
    }

    private GitHubClient createClient(String githubUrl) {
        try {
            URL url = new URL(githubUrl);
            String host = url.getHost();
            // Public GitHub hosts get only the timeouts and no custom SSL context, so sslKey has
            // no effect for them.
            if (host.equals("github.com") || host.equals("gist.github.com")) {
                return new GitHubClient("api.github.com") {
                    @Override
                    protected HttpURLConnection createConnection(String url) throws IOException {
                        return setupConnection(super.createConnection(url));
                    }
                };
            }
            // Any other host keeps its own host, port and protocol.
            return new GitHubCli(url);
        } catch (MalformedURLException ex) {
            // A malformed base URL surfaces as an unchecked exception with a fixed message,
            // without the original cause.
            throw new RuntimeException("Invalid github url");
        }
    }


    /**
     * Returns null on any IOException. A warning is logged only for a RequestException whose
     * status is not 404, so a missing commit stays quiet.
     */
    public RepositoryCommit getCommit(final Entity repo, String sha) {
        CommitService commitService = getCommitService((String) PrimitiveAssociationSemantics.get(repo, "oauthToken", String.class, null));

        try {
            return commitService.getCommit(new IRepositoryIdProvider() {
                @Override
                public String generateId() {
                    // The repository id is the raw path, which is not passed through
                    // splitAndCheck.
                    return (String) PrimitiveAssociationSemantics.get(repo, "path", String.class, null);
                }
            }, sha);
        } catch (IOException exception) {
            if (exception instanceof RequestException && ((RequestException) exception).getStatus() != 404) {
                if (log.isWarnEnabled()) {
                    log.warn("Exception when getting a github commit " + sha + " in " + (String) PrimitiveAssociationSemantics.get(repo, "path", String.class, null), exception);
                }
            }
        }

        return null;
    }

    private HttpURLConnection setupConnection(HttpURLConnection connection) throws IOException {
        // Timeouts are in milliseconds: 10 seconds to connect and 100 seconds to read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(100000);
        return connection;
    }

    private static String getOwner(Entity repo) {
        return getOwner((String) PrimitiveAssociationSemantics.get(repo, "path", String.class, null));
    }

    private static String getName(Entity repo) {
        return getName((String) PrimitiveAssociationSemantics.get(repo, "path", String.class, null));
    }

    private static String getOwner(String repoPath) {
        return splitAndCheck(repoPath)[0];
    }

    private static String getName(String repoPath) {
        return splitAndCheck(repoPath)[1];
    }

    /**
     * Worked cases: "acme/tools" gives ["acme","tools"]. "acme" and "a/b/c" throw. "acme/" also
     * throws, because split drops the trailing empty string and leaves length 1. "/tools" passes
     * with an empty owner.
     */
    private static String[] splitAndCheck(String repoPath) throws IllegalArgumentException {
        String[] segments = repoPath.split("/");
        if (segments.length != 2) {
            throw new IllegalArgumentException("Invalid repository path format: " + repoPath);
        }
        return segments;

    }

    /**
     * Equality that is safe with null: two nulls are equal, and null never equals a non-null
     * value.
     */
    private static boolean isEqual(Object first, Object second) {
        return (first != null ? first.equals(second) : first == second);
    }

    /**
     * An inner class, so it reads the outer sslKey and can call setupConnection.
     */
    public class GitHubCli extends GitHubClient {

        public GitHubCli(URL url) {
            super(url.getHost(), url.getPort(), url.getProtocol());
            // Replaces the client's inherited gson field with the configuration built below.
            gson = buildGson();
        }

        @Override
        protected HttpURLConnection createConnection(String url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            if (connection instanceof HttpsURLConnection) {
                // A new SSLContext is built from sslKey for every HTTPS connection. Plain HTTP
                // connections get only the timeouts.
                SSLContext sslContext = ((SSLContextFactory) ServiceLocator.getBean("sslContextFactory")).createContext(sslKey);
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            return setupConnection(connection);
        }


        private Gson buildGson() {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateFormatter());
            builder.registerTypeAdapter(Event.class, new EventFormatter());
            // Maps Java field names to JSON keys, for example htmlUrl becomes html_url.
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            // Null fields are written out explicitly instead of being left out.
            builder.serializeNulls();
            // skip UserPlan values when (de)serializing
            builder.setExclusionStrategies(new ExclusionStrategy[]{new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes attributes) {
                    // No field is skipped by its attributes, so exclusion happens only by class.
                    return false;
                }


                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return clazz == UserPlan.class;
                }

            }});
            return builder.create();
        }
    }
}
