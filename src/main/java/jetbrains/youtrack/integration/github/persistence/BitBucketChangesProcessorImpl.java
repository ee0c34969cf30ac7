/*
 * Keeps the settings of one Bitbucket repository on a persistent entity (login, password, path,
 * hook id, linked server) and does the Bitbucket-specific work for the generic changes processor.
 * Incoming changes go through process, which checks that the repository is enabled, runs the
 * inherited doProcess and then records the sync time. Each change then passes processChange, which
 * maps its branch through the branch spec before the shared handling runs. Hook setup, commit
 * lookups and commit links all use a REST client built from the linked server's url and sslKey.
 * run must register this instance before the static constructor can find it.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.BitBucketRest;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class BitBucketChangesProcessorImpl extends GithubCloneChangesProcessorImpl {

  private static String __ENTITY_TYPE__ = "BitBucketChangesProcessor";


  @Override
  public void run() {
    // Registers this object as the handler for the entity type, so that getPersistentClassInstance
    // lookups such as the one in constructor() resolve to it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(final String _entityType_) {
    // Links the new processor to the first BitBucketServer entity in the store and passes it to
    // the inherited constructor.
    Entity entity = (Entity) super._constructor(((Entity) QueryOperations.getFirst(QueryOperations.queryGetAll("BitBucketServer"))), _entityType_);
    return entity;
  }

  @Override
  public void process(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, final Entity entity) {
    // A disabled repository is skipped before doProcess, so its sync time is left unchanged.
    if (!(isEnabled(entity))) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logInfo("Repo disabled. Return", entity);
      return;
    }

    doProcess(changesProvider, entity);
    // The sync mark is written only after doProcess returns normally; if doProcess throws, the
    // previous mark stays.
    setSynchrinizedAt(entity);
  }

  @Override
  public void processChange(CommonChangeDTO c, final Entity entity) {
    // The original branch name is saved here because c.branch is overwritten below, and the
    // mismatch log needs the name as it arrived.
    String branch = c.branch;
    String logicalBranch = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).matchesBranchSpec(branch, entity);
    // matchesBranchSpec returns null when the branch fits no spec; a non-null result replaces the
    // change's branch before the shared processing sees it.
    if (logicalBranch != null) {
      c.branch = logicalBranch;
      super.processChange(c, entity);
    } else {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).logBranchDoesNotMatch(c.version, branch, entity);
    }
  }

  @Override
  protected long doCreateHook(final Entity entity) {
    // Creates the hook with the stored login, password and repository path, plus the key of the
    // linked apiKey entity, and returns the id that Bitbucket reports.
    return ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketChangesProcessor")).getRest(entity).createHook((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "apiKey"), "key", String.class, null));
  }

  /**
   * Deletes the hook with the credentials passed in rather than the stored ones, together with the
   * stored hookId and path.
   */
  @Override
  protected void doDeleteHook(final CredentialsDto credentials, final Entity entity) {
    ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketChangesProcessor")).getRest(entity).deleteHook((Long) PrimitiveAssociationSemantics.get(entity, "hookId", Long.class, null), credentials.getLogin(), credentials.getPassword(), (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null));
  }

  @Override
  public String getUrlString(String hash, final Entity entity) {
    // Adds a slash only if the server url lacks one. For example, a url U without a trailing
    // slash, path team/repo and hash abc give U/team/repo/commits/abc.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null) + (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null)).endsWith("/") ? "" : "/") + (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null) + "/commits/" + hash;
  }

  @Override
  public boolean isCommitThere(String hash, final Entity entity) {
    // A commit counts as present when the REST lookup with the stored credentials returns a
    // non-null object.
    return ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketChangesProcessor")).getRest(entity).getCommit((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null), hash) != null;
  }

  @Override
  public void setCredentials(final CredentialsDto credentials, final Entity entity) {
    // Login and password are stored as two string properties, and getCredentials reads the same
    // pair back.
    PrimitiveAssociationSemantics.set(entity, "login", credentials.getLogin(), String.class);
    PrimitiveAssociationSemantics.set(entity, "password", credentials.getPassword(), String.class);
  }

  @Override
  public CredentialsDto getCredentials(final Entity entity) {
    return new CredentialsDto((String) PrimitiveAssociationSemantics.get(entity, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(entity, "password", String.class, null));
  }

  /**
   * Builds a new client on each call from the linked server's url and sslKey entity.
   */
  private BitBucketRest getRest(Entity entity) {
    return new BitBucketRest((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "server"), "url", String.class, null), (Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "server"), "sslKey"));
  }

  public CommonChangeDTO toDto(Entity change, final Entity entity) {
    // Wraps an already stored change entity in the Bitbucket DTO type.
    return new BitBucketChangeDTO(change);
  }

  public static Entity constructor() {
    // Works only after run has registered the handler for this entity type.
    return ((BitBucketChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(__ENTITY_TYPE__);
  }
}
