/*
 * Wraps the Bitbucket REST API for branches, post-service hooks, user emails and logins, and
 * commits. The constructor builds one JAX-RS client target with Jackson support, timeouts and an
 * SSL context made from the given key. Each call appends its path to that target and adds Basic
 * authentication and a user-agent header through addHeaders. The static get, post and delete
 * helpers run the request and pass any RuntimeException through processException, which turns HTTP
 * errors and some connection failures into JerseyClientExceptionWrapper. Lookups turn a 404 into
 * null, and getCommit returns null on any failure.
 */
package jetbrains.youtrack.integration.github.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.JacksonObjectMapperProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.ssl.SSLContextFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.message.internal.MessageBodyProviderNotFoundException;

import webr.framework.controller.CentralManager;

public class BitBucketRest {
  /**
   * The value is in seconds and is multiplied by 1000 because the Jersey timeout properties take
   * milliseconds, giving 300000.
   */
  private static final int TIMEOUT = 300;
  /**
   * Read once when the class loads. When set and non-empty, it overrides the configured base URL
   * in getLandingUrl.
   */
  public static final String WEB_HOOKS_BASE_URL = System.getProperty("jetbrains.youtrack.webHooksBaseUrl");

  protected static Log log = LogFactory.getLog(BitBucketRest.class);
  private WebTarget wr;

  public BitBucketRest(String url, Entity sslKey) {
    ClientBuilder builder = ClientBuilder.newBuilder();
    builder.
      register(JacksonObjectMapperProvider.class).register(JacksonFeature.class);
    builder.property(ClientProperties.CONNECT_TIMEOUT, TIMEOUT * 1000);
    builder.property(ClientProperties.READ_TIMEOUT, TIMEOUT * 1000);
    builder.sslContext(ServiceLocator.<SSLContextFactory>getBean("sslContextFactory").createContext(sslKey));

    wr = builder.build().target(url);
  }

  public Iterable<String> getBranches(String login, String password, String path) {
    WebTarget wr = this.wr.path("api/1.0/repositories/" + path + "/branches");
    try {
      Response cr = addHeaders(wr, login, password).get();
      if (cr.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        throw new RuntimeException(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BitBucketRest.Call_to_BitBucket_failed_with_status_{0}", cr.getStatusInfo().getReasonPhrase()));
      }
      // The JSON body is read into a map and only its top-level keys are returned; the values are
      // dropped.
      Map<String, Object> map = new ObjectMapper().readValue((InputStream) cr.getEntity(), HashMap.class);
      return map.keySet();
    } catch (WebApplicationException e) {
      throw new JerseyClientExceptionWrapper(e);
    } catch (UnknownHostException uhe) {
      // An unknown host is wrapped the same way wrapProcessingException wraps it, so callers see
      // one exception type for that case.
      throw new JerseyClientExceptionWrapper(new ProcessingException(uhe));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public long createHook(String login, String password, String path, String hookReceiverId) {
    String url;
    try {
      // The whole receiver URL, query included, is percent-encoded so it can be sent as the value
      // of the URL field. For example, ? becomes %3F and = becomes %3D.
      url = URLEncoder.encode(getLandingUrl() + "rest/vcsHooksReceiver/bitbucket?apiKey=" + hookReceiverId, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    String fullPath = "api/1.0/repositories/" + path + "/services";
    // The body is sent as plain text in the form type=POST&URL=…. The id in the parsed response is
    // returned, which deleteHook later needs.
    return post(addHeaders(wr.path(fullPath), login, password), javax.ws.rs.client.Entity.text("type=POST&URL=" + url), BitBucketHook.class).id;
  }

  /**
   * The argument order here differs from the other methods: path comes before password.
   */
  public void deleteHook(long id, String login, String path, String password) {
    WebTarget wr = this.wr.path("api/1.0/repositories/" + path + "/services/" + id);
    delete(addHeaders(wr, login, password));
  }

  public Iterable<String> findEmails(String login, String password, String userName) {
    WebTarget wr = this.wr.path("api/1.0/users/" + userName + "/emails");
    try {
      BitBucketUserEmails emails = get(addHeaders(wr, login, password), BitBucketUserEmails.class);
      return ListSequence.fromList(emails).select(new ISelector<BitBucketUserEmail, String>() {
        public String select(BitBucketUserEmail it) {
          return it.email;
        }
      });
    } catch (JerseyClientExceptionWrapper e) {
      // A 404 yields null rather than an empty sequence. Any other HTTP error is rethrown.
      if (e.getCode() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      } else {
        throw e;
      }
    }
  }

  public String findUserLogin(String login, String password, String email) {
    WebTarget wr = this.wr.path("api/1.0/users/" + email);
    try {
      BitBucketEmailDetails emailDetails = get(addHeaders(wr, login, password), BitBucketEmailDetails.class);
      // Null is also returned when the response or its user part is missing.
      return (emailDetails != null && emailDetails.user != null) ? emailDetails.user.username : null;
    } catch (JerseyClientExceptionWrapper e) {
      if (e.getCode() == Response.Status.NOT_FOUND.getStatusCode()) {
        return null;
      } else {
        throw e;
      }
    }
  }

  public BitBucketSingleCommit getCommit(String login, String password, String path, String hash) {
    try {
      return get(addHeaders(wr.path("api/2.0/repositories/" + path + "/commit/" + hash), login, password), BitBucketSingleCommit.class);
    } catch (JerseyClientExceptionWrapper e) {
      // A 404 is not logged, but every failure, HTTP or otherwise, ends in null.
      if ((e.getCode() != Response.Status.NOT_FOUND.getStatusCode()) && log.isWarnEnabled()) {
        log.warn("Exception when getting a bitbucket commit " + hash + " in " + path, e);
      }
      return null;
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Exception when getting a bitbucket commit " + hash + "/" + path, e);
      }
      return null;
    }
  }

  private Invocation.Builder addHeaders(WebTarget wr, String login, String password) {
    // The credentials are joined as login:password and Base64-encoded with the platform default
    // charset; for example, a and b give Basic YTpi. The user-agent carries the application name,
    // version, build number and configured base URL.
    return wr.request().header(HttpHeaders.AUTHORIZATION, "Basic " + new String(Base64.encodeBase64((login + ":" + password).getBytes())))
      .header("user-agent", ServiceLocator.<CentralManager>getBean("centralManager").getApplicationName() + "/" + ServiceLocator.<CentralManager>getBean("centralManager").getAppicationVersion() + " (build #" + ServiceLocator.<CentralManager>getBean("centralManager").getAppicationBuild() + "). Base URL: " + PrimitiveAssociationSemantics.get(ServiceLocator.<Entity>getBean("notificationsConfig"), "baseUrl", String.class, null));
  }

  /**
   * Builds a URL-safe slug. Null or empty input becomes empty, then the name is trimmed,
   * lowercased, has spaces replaced by hyphens and is percent-encoded, so " My Repo " gives
   * my-repo. If encoding fails, the error is logged and the unencoded slug is returned.
   */
  private String transformName(String name) {
    if (name == null || name.length() == 0) {
      name = "";
    }
    name = name.trim().toLowerCase().replace(" ", "-");
    try {
      return URLEncoder.encode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      if (log.isErrorEnabled()) {
        log.error("", e);
      }
      return name;
    }
  }

  /**
   * Jersey reports HTTP errors and transport failures as runtime exceptions. Each one is converted
   * by processException and rethrown.
   */
  public static <T> T get(Invocation.Builder builder, Class<T> clazz) {
    try {
      return builder.get(clazz);
    } catch (RuntimeException e) {
      throw processException(e);
    }
  }

  public static <T> T post(Invocation.Builder builder, javax.ws.rs.client.Entity entity, Class<T> clazz) {
    try {
      return builder.post(entity, clazz);
    } catch (RuntimeException e) {
      throw processException(e);
    }
  }

  public static void delete(Invocation.Builder builder) {
    try {
      builder.delete();
    } catch (RuntimeException e) {
      throw processException(e);
    }
  }

  /**
   * The exception is returned rather than thrown so callers can write throw processException(e).
   * Exceptions of other types come back unchanged.
   */
  private static RuntimeException processException(RuntimeException e) {
    if (e instanceof WebApplicationException) {
      WebApplicationException wae = (WebApplicationException) e;
      logResponse(wae.getResponse());
      return new JerseyClientExceptionWrapper(wae);
    }
    if (e instanceof ProcessingException) {
      return wrapProcessingException((ProcessingException) e);
    }
    return e;
  }

  private static void logResponse(Response response) {
    // Each header becomes a name:value line, and several values of one header are placed on
    // separate lines.
    Set<Map.Entry<String, List<Object>>> headersEntrySet = response.getHeaders().entrySet();
    final String headersString = IterableUtils.join(SetSequence.fromSet(headersEntrySet).select(new ISelector<Map.Entry<String, List<Object>>, String>() {
      public String select(Map.Entry<String, List<Object>> it) {
        return it.getKey() + ":" + IterableUtils.join(ListSequence.fromList(it.getValue()).select(new ISelector<Object, String>() {
          public String select(Object it) {
            return it.toString();
          }
        }), "\n");
      }
    }), "\n");
    // The response body is read only when debug logging is on.
    if (log.isDebugEnabled()) {
      log.debug("Status: " + response.getStatus() + "\nHeaders:\n" + headersString + "\nbody:\n" + responseEntityToString(response));
    }
  }

  private static String responseEntityToString(Response response) {
    // buffer the entity so it can still be read after being dumped here
    response.bufferEntity();
    // The body is copied using the default charset. On an IOException, a warning is logged and
    // whatever was copied so far is returned.
    final InputStream responseBodyStream = response.readEntity(InputStream.class);
    final StringWriter writer = new StringWriter();
    try {
      IOUtils.copy(responseBodyStream, writer);
    } catch (IOException e) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to dump response into log", e);
      }
    }
    response.bufferEntity();
    return writer.getBuffer().toString();
  }

  public static String getLandingUrl() {
    // The system property wins when non-empty. Otherwise baseUrl of the notifications config is
    // used, which must then be non-null because endsWith is called on it.
    String url = (WEB_HOOKS_BASE_URL != null && WEB_HOOKS_BASE_URL.length() != 0 ?
      WEB_HOOKS_BASE_URL :
      PrimitiveAssociationSemantics.<String>get(ServiceLocator.<Entity>getBean("notificationsConfig"), "baseUrl", String.class, null));
    // A slash is appended only when missing, so base and base/ both give base/, ready for paths
    // such as rest/vcsHooksReceiver/bitbucket.
    return url + (url.endsWith("/") ? "" : "/");
  }

  private static RuntimeException wrapProcessingException(ProcessingException pe) {
    final Throwable cause = pe.getCause();
    // Only unknown hosts and missing body readers are wrapped. Other processing errors are
    // returned as they are.
    if (cause instanceof UnknownHostException || cause instanceof MessageBodyProviderNotFoundException) {
      return new JerseyClientExceptionWrapper(pe);
    }
    return pe;
  }
}
