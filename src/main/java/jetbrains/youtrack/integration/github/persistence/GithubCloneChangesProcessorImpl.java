/*
 * Shared behaviour for changes processors of GitHub-like servers. Construction links the processor
 * to its server and to a committers group chosen from the project's assignee groups. createHook
 * and deleteHook wrap the subclass-provided doCreateHook and doDeleteHook, and keep the created
 * hook's id in "hookId". Branch filtering matches pushed branch names against the stored "branch"
 * spec, which can span lines and is shown on one line with "|" in skip messages and in the log
 * prefix. Several members only check for a null entity and then throw
 * UnsupportedOperationException, so subclasses must override them.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserFields;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.misc.BranchSpec;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

@SuppressWarnings({"ImplicitNumericConversion", "ResultOfMethodCallIgnored", "ConstantConditions"})
public class GithubCloneChangesProcessorImpl extends ChangesProcessorImpl {

  // Key used by run for registration and by the static constructor for lookup.
  private static String __ENTITY_TYPE__ = "GithubCloneChangesProcessor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity server, String _entityType_) {
    // The new entity is linked to its server first, then to the group picked by
    // findCommittersGroup, which reads the entity's "project" association.
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "server", server);
    DirectedAssociationSemantics.setToOne(entity, "committers", ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).findCommittersGroup(entity));
    return entity;
  }

  // Throws NullPointerException for a null entity and otherwise UnsupportedOperationException
  // unless a subclass overrides it; getCredentials, doCreateHook, doDeleteHook, isCommitThere and
  // getUrlString behave the same way.
  public void setCredentials(CredentialsDto credentials, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public CredentialsDto getCredentials(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void createHook(final Entity entity) {
    // When the processor is disabled, no hook is created and only an info line is logged.
    if (isEnabled(entity)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logInfo("Creating hook", entity);
      try {
        // The id returned by the subclass is stored so deleteHook can later tell whether a hook
        // exists.
        PrimitiveAssociationSemantics.set(entity, "hookId", ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).doCreateHook(entity), Long.class);
      } catch (Exception e) {
        // LogicException passes through unchanged; any other exception is wrapped in a localized
        // LogicException that carries the original message and cause.
        if (e instanceof LogicException) {
          throw (LogicException) e;
        }
        throw new LocalizedLogicException(new LocalizationObject("GithubCloneChangesProcessor.Failed_to_create_a_hook_The_following_error_occured_{0}", new Object[]{e.getMessage()}), e);
      }
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logInfo("Hook created", entity);
    } else {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logInfo("The integration is disabled", entity);
    }
  }

  protected long doCreateHook(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void deleteHook(CredentialsDto credentials, final Entity entity) {
    // A hookId of 0 means no hook was created, so nothing is deleted; a null hookId throws
    // NullPointerException on unboxing.
    if ((Long) PrimitiveAssociationSemantics.get(entity, "hookId", Long.class, null) != 0) {
      try {
        ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).doDeleteHook((credentials == null ? getCredentials(entity) : credentials), entity);
      } catch (Exception e) {
        ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logException(e, "Exception while deleting a hook", false, false, entity);
      }
    }
  }

  protected void doDeleteHook(CredentialsDto credentials, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isCommitThere(String hash, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getUrlString(String hash, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getChangeHref(CommonChangeDTO changeDto, final Entity entity) {
    // The link is built from the DTO's version, that is, the commit hash passed to getUrlString.
    return ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).getUrlString(changeDto.version, entity);
  }

  public String matchesBranchSpec(String branchName, final Entity entity) {
    // With no spec, the branch name is returned as is, even if null; otherwise it is matched in
    // lower case, and a null or empty name is passed as "". Callers such as the GitLab processing
    // treat a null result as "skip".
    return (isEmptyString((String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null)) ? branchName : BranchSpec.match((String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null), (branchName != null && branchName.length() != 0 ? branchName.toLowerCase() : "")));
  }

  public String getOneLineBrachSpec(final Entity entity) {
    return (isEmptyString3((String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null)) || isEmptyString2(trimString((String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null))) ? "" : ((String) PrimitiveAssociationSemantics.get(entity, "branch", String.class, null)).replace("\n", "|"));
  }

  public void logBranchDoesNotMatch(String revisions, String branch, final Entity entity) {
    // Example: revisions "a1,b2" produce "Skipped commits a1,b2 since their branch (...)", while
    // "a1" produces "Skipped commit a1 since its branch (...)".
    boolean multiple = revisions.indexOf(",") > -1;
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).logInfo("Skipped commit" + (multiple ? "s " : " ") + revisions + " since " + (multiple ? "their" : "its") + " branch (" + branch + ") does not match the spec " + ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).getOneLineBrachSpec(entity), entity);
  }

  protected String getLogPrefix(final Entity entity) {
    String branchSpec = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneChangesProcessor")).getOneLineBrachSpec(entity);
    // Example result: "[GitLab Integration PRJ<-group/app (branch spec: master)]: ", with the type
    // taken from the linked server's getType; the branch-spec part is left out when the spec is
    // empty.
    return "[" + ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(entity, "server"), "GithubCloneServer"), "GithubCloneServer")).getType(DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(entity, "server"), "GithubCloneServer")) + " Integration " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "project"), "shortName", String.class, null) + "<-" + (String) PrimitiveAssociationSemantics.get(entity, "path", String.class, null) + (branchSpec != null && branchSpec.length() != 0 ? " (branch spec: " + branchSpec + ")" : "") + "]: ";
  }

  public Entity findCommittersGroup(final Entity entity) {
    // The committers group comes from the project's assignee groups.
    Iterable<Entity> groups = ((UserFields) ServiceLocator.getBean("userFields")).getAssigneeGroups(AssociationSemantics.<Entity>getToOne(entity, "project"));
    // Exactly one assignee group is used directly; zero or several fall back to the
    // "allUsersGroup" bean.
    if (QueryOperations.getSize(groups) == 1) {
      return QueryOperations.<Entity>getFirst(groups);
    }
    return (Entity) ServiceLocator.getBean("allUsersGroup");
  }

  protected boolean isCommiter(Entity user, final Entity entity) {
    // Membership is checked against the group stored in "committers" at construction, not a
    // freshly computed one.
    return ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.<Entity>getToOne(entity, "committers"), user);
  }

  public static Entity constructor(Entity server) {
    return ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(server, __ENTITY_TYPE__);
  }

  // isEmptyString, isEmptyString2 and isEmptyString3 perform the same null-or-zero-length test.
  public static boolean isEmptyString(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptyString2(String value) {
    return value == null || value.length() == 0;
  }

  public static String trimString(String value) {
    // Returns null for null input, so callers can pass the result straight to an emptiness check.
    return (value == null) ? null : value.trim();
  }

  public static boolean isEmptyString3(String value) {
    return value == null || value.length() == 0;
  }
}
