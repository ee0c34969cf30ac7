/*
 * Keeps repository webhooks pointed at the application's current base URL. start subscribes a
 * listener to the notificationsConfig entity from the service locator, and stop removes that same
 * listener instance. After each asynchronous update of that entity that changes baseUrl, every
 * enabled GithubCloneChangesProcessor entity has its hook deleted and then created again.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.integration.github.persistence.GithubCloneChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

import org.jetbrains.annotations.NotNull;

public class NotificationConfigListener implements AppLifecycleListener {
  private EntityAdapter<Entity> listener = new EntityAdapter<Entity>() {
    public void updatedAsync(final Entity old, final Entity current) {
      // Only a change of baseUrl matters. Updates to other fields of the config entity do nothing
      // here.
      if (EntityOperations.hasChanges(((TransientEntity) old), "baseUrl")) {
        Sequence.fromIterable((Iterable<Entity>) QueryOperations.queryGetAll("GithubCloneChangesProcessor")).where(new IWhereFilter<Entity>() {
          public boolean accept(@NotNull Entity it) {
            // Repositories whose processor reports isEnabled false are skipped, so their hooks
            // keep the old URL.
            return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isEnabled(it);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(@NotNull Entity repo) {
            // Each repository has its own try block, so a failure is logged against that
            // repository and the loop moves on to the next one.
            try {
              ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).deleteHook(null, repo);
              // The stored hook id is cleared after the delete, so if createHook then fails, the
              // entity does not keep the id of the hook just removed.
              PrimitiveAssociationSemantics.set(repo, "hookId", 0, Long.class);
              ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "GithubCloneChangesProcessor")).createHook(repo);
            } catch (Exception e) {
              ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "ChangesProcessor")).logException(e, "Exception when updating hook url", true, false, repo);
            }
          }
        });
      }
    }
  };

  @Override
  public void start() {
    EventsMultiplexerLegacy.getInstance().addListener(ServiceLocator.<Entity>getBean("notificationsConfig"), listener);
  }

  @Override
  public void stop() {
    EventsMultiplexerLegacy.removeListenerSafe(ServiceLocator.<Entity>getBean("notificationsConfig"), listener);
  }
}
