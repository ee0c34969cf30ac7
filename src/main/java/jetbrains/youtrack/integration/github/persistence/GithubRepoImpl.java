/*
 * Provides the GitHub-specific behaviour of a repository change processor entity of type
 * "GithubRepo". Hook creation, hook deletion and commit lookup all go through a GitHubRest client
 * that is built from the parent server's url and sslKey. Credentials consist of a single OAuth
 * token kept in the "oauthToken" property.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class GithubRepoImpl extends GithubCloneChangesProcessorImpl {

  private static String __ENTITY_TYPE__ = "GithubRepo";
  
  public void run() {
    // Registers this instance so that DnqUtils.getPersistentClassInstance resolves "GithubRepo" to
    // it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  protected Entity _constructor(String _entityType_) {
    // A new repository is attached to the first GithubServer entity that the query returns.
    Entity entity = super._constructor(QueryOperations.getFirst(QueryOperations.queryGetAll("GithubServer")), _entityType_);
    return entity;
  }
  
  public String getUrlString(String hash, Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null) + (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null)).endsWith("/") ? "" : "/") + (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null) + "/commit/" + hash;
  }
  
  protected long doCreateHook(Entity entity) {
    long hookId = ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getRest(entity).createHook(entity);
    // The migrationFailed flag is cleared only after the REST call returns; if createHook throws,
    // the flag is left unchanged.
    PrimitiveAssociationSemantics.set(entity, "migrationFailed", false, Boolean.class);
    return hookId;
  }
  
  public boolean isCommitThere(String hash, Entity entity) {
    // True exactly when the REST lookup returns a non-null commit for the hash.
    return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getRest(entity).getCommit(entity, hash) != null;
  }
  
  protected void doDeleteHook(CredentialsDto credentials, Entity entity) {
    ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(entity, "GithubRepo")).getRest(entity).deleteHook(entity, credentials.getToken());
  }
  
  /**
   * Only the token is stored; the DTO carries nothing else.
   */
  public void setCredentials(CredentialsDto credentials, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "oauthToken", credentials.getToken(), String.class);
  }
  
  public CredentialsDto getCredentials(Entity entity) {
    CredentialsDto dto = new CredentialsDto((String) PrimitiveAssociationSemantics.get(entity, "oauthToken", String.class, null));
    return dto;
  }
  
  public CommonChangeDTO toDto(Entity change, Entity entity) {
    return new GithubChangeDTO(change);
  }
  
  private GitHubRest getRest(Entity entity) {
    // A new client is built on every call from the server's current url and sslKey.
    return new GitHubRest((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null), AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "server"), "sslKey"));
  }
  
  public static Entity constructor() {
    return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
