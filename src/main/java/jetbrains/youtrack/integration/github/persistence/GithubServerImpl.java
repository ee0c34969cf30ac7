/*
 * Provides the GitHub server entity behaviour: turning push webhook payloads into change records
 * and looking up single commits by hash. A push is first checked against the processor's
 * repository path, then against its branch spec. The pushed commits are then handed to
 * ChangesProcessor.process through a callback, which maps each commit to a DTO, drops the ones
 * skipped for committer-group reasons and stamps the logical branch on the rest. User resolution
 * maps a commit author's email to a YouTrack user, paired with a reason entity that explains any
 * failed or restricted match. The whole integration can be switched off through a system property.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.GitHubCommit;
import jetbrains.youtrack.integration.github.rest.GitHubPushPayload;
import jetbrains.youtrack.integration.github.rest.GitHubRepository;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

import org.eclipse.egit.github.core.Commit;
import org.eclipse.egit.github.core.CommitUser;
import org.eclipse.egit.github.core.RepositoryCommit;

public class GithubServerImpl extends GithubCloneServerImpl {

  private static String __ENTITY_TYPE__ = "GithubServer";
  
  public static final String URL = "https://github.com";
  /**
   * Boolean.getBoolean reads the system property once, when the class loads, and is true only if
   * the property equals "true", ignoring case.
   */
  public static final boolean DISABLE_GITHUB_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableGithubIntegration");

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  protected Entity _constructor(String _entityType_) {
    // With no url given, the server defaults to the public GitHub address.
    Entity entity = super._constructor("https://github.com", _entityType_);
    return entity;
  }
  
  protected Entity _constructor(String url, String _entityType_) {
    Entity entity = super._constructor(url, _entityType_);
    return entity;
  }
  
  public void process(final Entity processor, Object payload, final Entity entity) {
    final GitHubPushPayload pushPayload = (GitHubPushPayload) payload;
    final GitHubRepository repository = pushPayload.getRepository();
    // The comparison ignores case, so a path "Owner/Repo" accepts a payload named "owner/repo". On
    // a mismatch, an error is logged and none of the commits are processed.
    if (!((String) PrimitiveAssociationSemantics.get(processor, "path", String.class, null)).equalsIgnoreCase(repository.getFullName())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).logError("Processor is not set to process changes from repository " + repository.getFullName(), processor);
      return;
    }
    String branch = pushPayload.getRef();
    // Yields the logical branch name for the pushed ref, or null when the branch spec does not
    // match it.
    final String logicalBranch = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).matchesBranchSpec(branch, processor);
    if (logicalBranch == null) {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).logBranchDoesNotMatch(IterableUtils.join(ListSequence.fromList(pushPayload.getCommits()).select(new ISelector<GitHubCommit, String>() {
        public String select(GitHubCommit it) {
          return it.getSha();
        }
      }), ","), branch, processor);
      return;
    }
    // The list is held in a mutable wrapper so that the anonymous callback can release it after
    // use.
    final Wrappers._T<List<GitHubCommit>> commits = new Wrappers._T<List<GitHubCommit>>(pushPayload.getCommits());
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
      public Iterable<CommonChangeDTO> invoke(final Entity cp) {
        Iterable<CommonChangeDTO> dtos = ListSequence.fromList(commits.value).select(new ISelector<GitHubCommit, CommonChangeDTO>() {
          public CommonChangeDTO select(GitHubCommit it) {
            // Pushes enforce the committers group, so commits whose DTO comes back null are
            // filtered out just below.
            return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).toDto(DnqUtils.cast(cp, "GithubRepo"), it, true, entity);
          }
        }).toListSequence().where(new IWhereFilter<CommonChangeDTO>() {
          public boolean accept(CommonChangeDTO it) {
            return it != null;
          }
        });
        // The logical branch is set on each DTO that survived the null filter.
        Sequence.fromIterable((dtos)).visitAll(new IVisitor<CommonChangeDTO>() {
          public void visit(CommonChangeDTO it) {
            it.branch = logicalBranch;
          }
        });
        // Releases the payload's commit list once the DTOs have been built.
        commits.value = null;
        return dtos;
      }
    }, processor);
  }
  
  /**
   * Tries the processors in iteration order and returns the first repository that holds the
   * commit, or null if none does. Group enforcement is off here, so a looked-up commit is never
   * skipped for committer-group reasons.
   */
  public CommonChangeDTO getChange(Iterable<Entity> processors, String version, Entity entity) {
    GitHubRest rest = ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).getRest(entity);
    for (Entity processor : processors) {
      Entity repo = DnqUtils.cast(processor, "GithubRepo");
      RepositoryCommit rc = rest.getCommit(repo, version);
      if (rc != null) {
        Commit commit = rc.getCommit();
        // The SHA is copied from the RepositoryCommit onto its inner Commit, because the DTO is
        // built from the Commit alone.
        commit.setSha(rc.getSha());
        return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).toDto(repo, commit, false, entity);
      }
    }
    return null;
  }
  
  /**
   * Returns null only when a user was resolved, enforcement is on and the reason is
   * VCS_NOT_IN_COMMITTERS_GROUP. An unresolved author only produces a debug log, and the DTO is
   * still built with a null user and its reason.
   */
  private CommonChangeDTO toDto(Entity repo, Commit c, boolean enforceCommitersGroup, Entity entity) {
    Tuples._2<Entity, Entity> resolved = ((GithubServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubServer")).resolveUser(repo, c.getAuthor(), entity);
    if (EntityOperations.equals(resolved._0(), null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "ChangesProcessor")).logDebug("Could not find YouTrack user for " + (c.getAuthor() == null ? null : c.getAuthor().getName()), repo);
    } else {
      if (enforceCommitersGroup) {
        // A resolved user can still carry a reason; here the reason marks a user who is outside
        // the committers group.
        if (GithubServerImpl.equalsNullSafe(resolved._1(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get())) {
          ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(repo, "ChangesProcessor")).logInfo("Skipping commit " + c.getSha() + " by " + c.getAuthor().getName() + " since they do not belong to the commiters group", repo);
          return null;
        }
      }
    }
    return new GithubChangeDTO(null, resolved._0(), resolved._1(), null, c, repo);
  }
  
  /**
   * Returns a (user, reason) pair. With no author, the result is a null user and
   * GITHUB_NO_USER_INFO_PROVIDED; a null or empty email gives GITHUB_NO_EMAIL. Otherwise the email
   * lookup is delegated, along with the reasons to use for not found, not unique and not in the
   * committers group.
   */
  private Tuples._2<Entity, Entity> resolveUser(final Entity cp, CommitUser commitUser, Entity entity) {
    if (commitUser == null) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NoUserReasonImpl.GITHUB_NO_USER_INFO_PROVIDED.get());
    }
    String authorEmail = commitUser.getEmail();
    if (authorEmail == null || authorEmail.length() == 0) {
      return MultiTuple.from(DnqUtils.cast(null, "User"), NoUserReasonImpl.GITHUB_NO_EMAIL.get());
    }
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneServer")).resolveUser(authorEmail, cp, NoUserReasonImpl.GITHUB_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.GITHUB_USER_NOT_UNIQUE.get(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get(), entity);
  }
  
  public String getType(Entity entity) {
    return "GitHub";
  }
  
  public boolean isEnabled(Entity entity) {
    // The entity's own "enabled" flag counts only when the global disable property is off.
    return !(DISABLE_GITHUB_INTEGRATION) && (Boolean) PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null);
  }
  
  private GitHubRest getRest(Entity entity) {
    return new GitHubRest((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null), AssociationSemantics.getToOne(entity, "sslKey"));
  }
  
  public static Entity constructor() {
    return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
  
  public static Entity constructor(String url) {
    return ((GithubServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
  }
  
  private static boolean equalsNullSafe(Object fst, Object snd) {
    // Treats two nulls as equal; a null compared with a non-null value gives false.
    return fst != null ? fst.equals(snd) : fst == snd;
  }
}
