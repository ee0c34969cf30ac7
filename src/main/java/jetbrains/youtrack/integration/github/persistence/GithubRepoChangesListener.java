/*
 * Keeps a GitHub repository processor's remote webhook in step with its entity as it is added,
 * updated and removed. Each handler first returns early until the application state has reached
 * RUNNING, so events fired while the application starts do nothing. On add or on enabling, it
 * ensures the processor has an API key and creates the hook. On disabling, it deletes the hook and
 * resets the stored hook id. A path change or an unresolved failed migration deletes the old hook
 * and creates it again.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.user.apiKey.ApiKeyImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateHolder;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GithubRepoChangesListener extends EntityAdapter<Entity> {

  protected static Log log = LogFactory.getLog(GithubRepoChangesListener.class);

  /**
   * Runs before constraints are checked, so a hook is created only for a processor that is already
   * enabled when it is added.
   */
  public void addedSyncBeforeConstraints(Entity added) {
    if (!correctApplicationLifecycleStage()) return;
    if (((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(added, "ChangesProcessor")).isEnabled(added)) {
      createApiKeyIfNeeded(added);
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(added, "GithubCloneChangesProcessor")).createHook(added);
    }
  }

  public void updatedSyncBeforeConstraints(Entity old, Entity current) {
    if (!correctApplicationLifecycleStage()) return;
    // An old snapshot with no server link leaves nothing to synchronise, so the update is ignored.
    if (EntityOperations.equals(AssociationSemantics.getToOne(old, "server"), null)) return;
    // hasChanges tells whether "enabled" was modified in the current transaction, not what its
    // value is.
    if (EntityOperations.hasChanges((TransientEntity) current, "enabled")) {
      // When the parent server is disabled, the toggle is only logged; no hook is created or
      // deleted, and the flag change itself is not undone here.
      if (!((VcsServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(current, "server"), "VcsServer")).isEnabled(AssociationSemantics.getToOne(current, "server"))) {
        if (log.isWarnEnabled()) {
          log.warn("Can not " + (((Boolean) PrimitiveAssociationSemantics.get(current, "enabled", Boolean.class, null)) ? "enable" : "disable") + " the integration as its parent server is disabled");
        }
        return;
      }
      // The API key is ensured on both branches, before a hook is created or deleted.
      createApiKeyIfNeeded(current);
      // When disabling, deleteHook gets the old snapshot, so it targets the hook as it was
      // registered, but with credentials read from the current entity.
      if ((Boolean) PrimitiveAssociationSemantics.get(current, "enabled", Boolean.class, null)) {
        ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(current, "GithubCloneChangesProcessor")).createHook(current);
      } else {
        ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(old, "GithubCloneChangesProcessor")).deleteHook(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(current, "GithubCloneChangesProcessor")).getCredentials(current), old);
        // The stored hook id is reset to 0 once the hook has been deleted.
        PrimitiveAssociationSemantics.set(current, "hookId", 0, Long.class);
      }
    } else if (EntityOperations.hasChanges((TransientEntity) current, "path") || DnqUtils._instanceOf(current, "GithubRepo") && (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(current, "GithubRepo"), "migrationFailed", Boolean.class, null) && !EntityOperations.hasChanges((TransientEntity) DnqUtils.cast(current, "GithubRepo"), "migrationFailed")) {
      // path changed, or an earlier hook migration failed: recreate the hook
      createApiKeyIfNeeded(current);
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(old, "GithubCloneChangesProcessor")).deleteHook(((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(current, "GithubCloneChangesProcessor")).getCredentials(current), old);
      // The hook is recreated only if the processor is enabled. The migrationFailed case fires
      // only when that flag was not itself changed in this transaction; creating a hook resets the
      // flag, which stops an immediate re-trigger.
      if (((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(current, "ChangesProcessor")).isEnabled(current)) ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(current, "GithubCloneChangesProcessor")).createHook(current);
    }
  }

  /**
   * Runs after constraints and deletes the hook of the removed entity, passing null instead of
   * credentials.
   */
  public void removedSyncAfterConstraints(Entity removed) {
    if (!correctApplicationLifecycleStage()) return;
    ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(removed, "GithubCloneChangesProcessor")).deleteHook(null, removed);
  }

  /**
   * True once the state reported by the holder is RUNNING or any later state.
   */
  private boolean correctApplicationLifecycleStage() {
    return !((ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder")).get().isEarlierThan(ApplicationState.RUNNING);
  }

  /**
   * Attaches a new API key created for the current user only when none is linked; an existing key
   * is left in place.
   */
  private void createApiKeyIfNeeded(Entity proc) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(proc, "apiKey"), null)) {
      DirectedAssociationSemantics.setToOne(
          proc,
          "apiKey",
          ApiKeyImpl.create(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())
      );
    }
  }
}
