/*
 * Base server entity for GitHub-like services: construction stores the URL and marks the server
 * enabled, and user resolution wraps the generic VcsServer lookup with a committers-group check.
 * process and getType throw UnsupportedOperationException unless a subclass overrides them, and
 * doProcess does nothing here.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

@SuppressWarnings({"ImplicitNumericConversion", "ResultOfMethodCallIgnored", "ConstantConditions"})
public class GithubCloneServerImpl extends VcsServerImpl {

  // Key used by run for registration and by the static constructor for lookup.
  private static String __ENTITY_TYPE__ = "GithubCloneServer";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String url, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "url", url, String.class);
    // New servers start enabled; subclasses such as GitLab's may still report disabled through
    // isEnabled.
    PrimitiveAssociationSemantics.set(entity, "enabled", true, Boolean.class);
    return entity;
  }

  public void process(Entity processor, Object preprocessedPayload, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  // Has an empty body here, so calling it has no effect unless a subclass overrides it.
  protected void doProcess(boolean allRelevantDtos, Iterable<Entity> processors, final Entity entity) {

  }

  public String getType(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  protected Tuples._2<Entity, Entity> resolveUser(String id, Entity cp, Entity userNotFoundReason, Entity multipleEntitiesFoundReason, Entity notInGroupReason, final Entity entity) {
    // The generic lookup returns a (user, reason) pair, with a null user when no unique match
    // exists.
    Tuples._2<Entity, Entity> resolved = ((VcsServerImpl) DnqUtils.getPersistentClassInstance(entity, "VcsServer")).resolveUser(id, cp, userNotFoundReason, multipleEntitiesFoundReason, entity);
    Entity u = resolved._0();
    // A found user outside the processor's committers group is kept, but tagged with
    // notInGroupReason, so callers can decide whether to skip their commits.
    if (!EntityOperations.equals(resolved._0(), null) && !((UserImpl) (Object) DnqUtils.getPersistentClassInstance(u, "User")).isInGroup(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(cp, "GithubCloneChangesProcessor"), "committers"), u)) {
      return MultiTuple.<Entity, Entity>from(u, notInGroupReason);
    }
    return resolved;
  }

  protected Iterable<Entity> findRelevantUsers(Entity cp, Iterable<Entity> allUsers, final Entity entity) {
    // Restricts the candidates to members of the processor's committers group.
    return QueryOperations.intersect(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(cp, "GithubCloneChangesProcessor"), "committers"), "users"), allUsers);
  }

  public static Entity constructor(String url) {
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
  }
}
