/*
 * Keeps the settings of one GitLab repository on a persistent entity: a single access token, the
 * path, a cached repository id and the hook id. It fills in the GitLab-specific parts of the
 * generic changes processor. Hook creation resolves and caches the repository id from the path
 * first, because creating and deleting hooks and looking up commits all address the repository by
 * that id. GitLab client errors raised during hook creation are turned into localized messages.
 * The REST client comes from the linked server's url and sslKey together with the stored token.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitLabRest;
import jetbrains.youtrack.integration.github.rest.GitLabRestV4;
import jetbrains.youtrack.integration.github.rest.JerseyClientExceptionWrapper;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class GitLabChangesProcessorImpl extends GithubCloneChangesProcessorImpl {

  private static String __ENTITY_TYPE__ = "GitLabChangesProcessor";


  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(final String _entityType_) {
    // Links the new processor to the first GitLabServer entity in the store.
    Entity entity = (Entity) super._constructor(((Entity) QueryOperations.getFirst(QueryOperations.queryGetAll("GitLabServer"))), _entityType_);
    return entity;
  }

  @Override
  public void setCredentials(final CredentialsDto credentials, final Entity entity) {
    // Only the token is kept; any login or password in the credentials is ignored.
    PrimitiveAssociationSemantics.set(entity, "token", credentials.getToken(), String.class);
  }

  @Override
  public CredentialsDto getCredentials(final Entity entity) {
    return new CredentialsDto((String) PrimitiveAssociationSemantics.get(entity, "token", String.class, null));
  }

  @Override
  protected long doCreateHook(final Entity entity) {
    try {
      // The id is looked up from the path only while it is unset, so later hook creations reuse
      // the cached value.
      if (PrimitiveAssociationSemantics.get(entity, "id", String.class, null) == null) {
        PrimitiveAssociationSemantics.set(entity, "id", ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).getRepoId((String) PrimitiveAssociationSemantics.get(entity, "token", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null)), String.class);
        // A lookup that still leaves the id null means the path named no GitLab repository the
        // token can reach, and this is reported as a localized error.
        if (PrimitiveAssociationSemantics.get(entity, "id", String.class, null) == null) {
          throw new LocalizedLogicException(new LocalizationObject("GitLabChangesProcessor.The_specified_URL_does_not_point_to_a_GitLab_repository"));
        }
      }
      return ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).createHook((String) PrimitiveAssociationSemantics.get(entity, "token", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "id", String.class, null), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "apiKey"), "key", String.class, null));
    } catch (JerseyClientExceptionWrapper e) {
      // A 422 response produces a message with GitLab's error text and a link to an explanation of
      // the likely cause.
      if (e.getCode() == 422) {
        throw new LocalizedLogicException(new LocalizationObject("GitLabChangesProcessor.Received_the_following_error_when_creating_a_hook_{0}_The_most_probable_reason_is_described_{1}", ((Object) e.getLocalizedMessage()), ((Object) BaseHtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("GitLabChangesProcessor.{0}here{1}", ((Object) "<a href='https://tracker.example/issue/JT-48855#focus=streamItem-27-3084237-0-0' class=\"ring-link\">"), ((Object) "</a>"))))));
      } else if (e.getCode() == 404) {
        // A 404 response most often means a wrong URL or no access, and the message says so.
        throw new LocalizedLogicException(new LocalizationObject("GitLabChangesProcessor.Received_{0}_from_GitLab_server_Please_make_sure_the_URL_is_correct_and_the_user_has_access_to_the_repository", ((Object) "NOT_FOUND")));
      }
      // Any other client error code falls through to a generic message that carries the error
      // text.
      throw new LocalizedLogicException(new LocalizationObject("GitLabChangesProcessor.Received_the_following_error_when_creating_a_hook_{0}", ((Object) e.getLocalizedMessage())));
    }
  }

  @Override
  protected void doDeleteHook(final CredentialsDto credentials, final Entity entity) {
    ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).deleteHook(credentials.getToken(), (String) PrimitiveAssociationSemantics.get(entity, "id", String.class, null), (Long) PrimitiveAssociationSemantics.get(entity, "hookId", Long.class, null));
  }

  @Override
  public boolean isCommitThere(String hash, final Entity entity) {
    // Uses the cached repository id rather than the path, so the id normally comes from an earlier
    // doCreateHook.
    return ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabChangesProcessor")).getRest(entity).getCommit((String) PrimitiveAssociationSemantics.get(entity, "token", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "id", String.class, null), hash) != null;
  }

  @Override
  public String getUrlString(String hash, final Entity entity) {
    // GitLab links use /commit/ where Bitbucket uses /commits/. A url U without a trailing slash,
    // path group/proj and hash abc give U/group/proj/commit/abc.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null) + (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null)).endsWith("/") ? "" : "/") + (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null) + "/commit/" + hash;
  }

  private GitLabRest getRest(Entity entity) {
    // The client is obtained from the API-version factory with the server url, the stored token
    // and the server's sslKey.
    return GitLabRestV4.get((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "token", String.class, null), (Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "server"), "sslKey"));
  }

  public CommonChangeDTO toDto(Entity change, final Entity entity) {
    // Wraps an already stored change entity in the GitLab DTO type.
    return new GitLabChangeDTO(change);
  }

  public static Entity constructor() {
    // Works only after run has registered the handler for this entity type.
    return ((GitLabChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(__ENTITY_TYPE__);
  }
}
