/*
 * Turns GitLab push payloads into change records for a stored GitLab server entity, and fetches
 * single commits on demand. process checks that the payload's repository path matches the
 * processor's "path" and that the ref passes the branch spec. It then gives the changes processor
 * a function that builds one DTO per commit through toDto. toDto resolves the author with
 * resolveUser, which checks for a name, then an email, then does the inherited email lookup with
 * its committers-group check. Calls between members go through DnqUtils persistent class instances
 * keyed by entity type, always passing the entity explicitly, and run registers this instance
 * under "GitLabServer".
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import org.apache.commons.lang.StringUtils;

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
import jetbrains.youtrack.integration.github.rest.GitLabCommit;
import jetbrains.youtrack.integration.github.rest.GitLabHookPayload;
import jetbrains.youtrack.integration.github.rest.GitLabRepository;
import jetbrains.youtrack.integration.github.rest.GitLabRest;
import jetbrains.youtrack.integration.github.rest.GitLabRestV4;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

@SuppressWarnings({"ImplicitNumericConversion", "ResultOfMethodCallIgnored", "ConstantConditions"})
public class GitLabServerImpl extends GithubCloneServerImpl {

  // Key under which run registers this instance and under which both static constructor methods
  // look it up.
  private static String __ENTITY_TYPE__ = "GitLabServer";

  // Server URL used by the no-URL _constructor overload.
  public static final String URL = "https://gitlab.com";

  // Read once at class load from a JVM system property; when true, isEnabled returns false
  // whatever the stored "enabled" flag says.
  public static final boolean DISABLE_GITLAB_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableGitLabIntegration");

  @Override
  public void run() {
    // Must run before the static constructor methods are called, since they fetch this instance by
    // __ENTITY_TYPE__.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // Delegates to the URL overload with the default URL, which stores "url" and sets "enabled" to
    // true.
    Entity entity = super._constructor(URL, _entityType_);
    return entity;
  }

  @Override
  protected Entity _constructor(String url, String _entityType_) {
    Entity entity = super._constructor(url, _entityType_);
    return entity;
  }

  @Override
  public void process(final Entity processor, final Object payload, final Entity entity) {
    // A payload of any other type fails here with ClassCastException.
    GitLabHookPayload pld = (GitLabHookPayload) payload;

    final GitLabRepository repository = pld.repository;
    // Without a repository the payload cannot be matched to a processor, so an error is logged and
    // nothing is processed.
    if (repository == null) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).logError("Repository is not set in GitLab response for project: " + pld.projectId + ", ref: " + pld.ref, processor);
      return;
    }

    String fullNameFromPayload;
    if (pld.project != null) {
      fullNameFromPayload = pld.project.pathWithNamespace;
    } else {
      // take the last two path segments of the homepage as "namespace/project"
      String homepage = repository.homepage;
      fullNameFromPayload = StringUtils.substring(homepage, homepage.lastIndexOf("/", homepage.lastIndexOf("/") - 1) + 1);
    }

    // Comparison ignores case, so "Group/App" matches a stored "group/app"; a null stored path
    // throws NullPointerException here.
    if (!((String) PrimitiveAssociationSemantics.get(processor, "path", String.class, null)).equalsIgnoreCase(fullNameFromPayload)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).logError("Processor is not set to process changes from repository " + fullNameFromPayload, processor);
      return;
    }

    String branch = pld.ref;
    // Returns the logical branch name, or null when the ref fails the processor's branch spec;
    // with an empty spec the ref is returned unchanged.
    final String logicalBranch = ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).matchesBranchSpec(branch, processor);

    if (logicalBranch == null) {
      ((GithubCloneChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "GithubCloneChangesProcessor")).logBranchDoesNotMatch(IterableUtils.join(ListSequence.fromList(pld.commits).<String>select(new ISelector<GitLabCommit, String>() {
        public String select(GitLabCommit it) {
          return it.id;
        }
      }), ","), branch, processor);
      return;
    }

    // Holder lets the anonymous function below reset the commit list after building the DTOs.
    final Wrappers._T<List<GitLabCommit>> commits = new Wrappers._T<List<GitLabCommit>>(pld.commits);
    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
      public Iterable<CommonChangeDTO> invoke(final Entity cp) {
        Iterable<CommonChangeDTO> dtos = ListSequence.fromList(commits.value).select(new ISelector<GitLabCommit, CommonChangeDTO>() {
          public CommonChangeDTO select(GitLabCommit it) {
            // enforceCommitersGroup is true here, so commits by known users outside the committers
            // group come back as null and are dropped by the filter below.
            return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).toDto(it, cp, true, entity);
          }
        }).toListSequence().where(new IWhereFilter<CommonChangeDTO>() {
          public boolean accept(CommonChangeDTO it) {
            return it != null;
          }
        });
        Sequence.fromIterable(dtos).visitAll(new IVisitor<CommonChangeDTO>() {
          public void visit(CommonChangeDTO it) {
            // Sets the logical branch rather than the raw ref on each kept DTO; the objects live
            // in the materialized list, so the change survives later iterations.
            it.branch = logicalBranch;
          }
        });
        // The returned sequence reads only the materialized DTO list, so the commit list is no
        // longer needed once it is built.
        commits.value = null;
        return dtos;
      }
    }, processor);
  }

  // Returns null only when a user was found, enforcement is on and the reason is "not in
  // committers group"; when no user is found it logs at debug level and still returns a DTO with a
  // null user and the reason.
  private CommonChangeDTO toDto(GitLabCommit glc, Entity cp, boolean enforceCommitersGroup, final Entity entity) {
    Tuples._2<Entity, Entity> u = ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).resolveUser(DnqUtils.<Entity>cast(cp, "GitLabChangesProcessor"), glc.getAuthorName(), glc.getAutorEmail(), entity);
    if (EntityOperations.equals(u._0(), null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logDebug("Could not find YouTrack user for " + glc.authorName, cp);
    } else if (enforceCommitersGroup && equalsNullSafe(u._1(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logInfo("Skipping commit " + glc.id + " by " + glc.getAuthorName() + " since they do not belong to the commiters group", cp);
      return null;
    }
    return new GitLabChangeDTO(null, u._0(), u._1(), glc, cp);
  }

  // Checks run in order and each failure gives a null user with its own reason: a null name gives
  // "no user info", and a null or empty email gives "no email".
  private Tuples._2<Entity, Entity> resolveUser(Entity cp, String authorName, String authorEmail, final Entity entity) {
    if (authorName == null) {
      return MultiTuple.<Entity, Entity>from(DnqUtils.<Entity>cast(null, "User"), NoUserReasonImpl.GITLAB_NO_USER_INFO_PROVIDED.get());
    }
    if (authorEmail == null || authorEmail.length() == 0) {
      return MultiTuple.<Entity, Entity>from(DnqUtils.<Entity>cast(null, "User"), NoUserReasonImpl.GITLAB_NO_EMAIL.get());
    }
    // Looks the user up by email with GitLab-specific reasons; the inherited method also tags
    // users outside the committers group.
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneServer")).resolveUser(authorEmail, cp, NoUserReasonImpl.GITLAB_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.GITLAB_USER_NOT_UNIQUE.get(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get(), entity);
  }

  @Override
  public String getType(final Entity entity) {
    return "GitLab";
  }

  // Tries processors in order and returns the first commit found; returns null for an empty
  // iterable or when no processor finds one.
  public CommonChangeDTO getChange(Iterable<Entity> processors, String q, final Entity entity) {
    GitLabRest rest = null;
    for (Entity processor : processors) {
      final Entity cp = DnqUtils.<Entity>cast(processor, "GitLabChangesProcessor");
      // The REST client is built once, from the first processor's token; later processors reuse it
      // but pass their own token and project id to getCommit.
      if (rest == null) {
        rest = ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).getRest((String) PrimitiveAssociationSemantics.get(cp, "token", String.class, null), entity);
      }
      GitLabCommit commit = rest.getCommit((String) PrimitiveAssociationSemantics.get(cp, "token", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "id", String.class, null), q);
      if (commit != null) {
        // Enforcement is off, so a commit by a non-committer is still returned.
        return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(entity, "GitLabServer")).toDto(commit, processor, false, entity);
      }
    }
    return null;
  }

  private GitLabRest getRest(String token, final Entity entity) {
    // The client is built from this server's stored URL and SSL key together with the given token.
    return GitLabRestV4.get((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null), token, AssociationSemantics.<Entity>getToOne(entity, "sslKey"));
  }

  @Override
  public boolean isEnabled(final Entity entity) {
    // Short-circuits, so the stored flag is only unboxed when the system property is false; a null
    // flag would throw NullPointerException here.
    return !DISABLE_GITLAB_INTEGRATION && (Boolean) PrimitiveAssociationSemantics.get(entity, "enabled", Boolean.class, null);
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls count as equal; a null on one side only counts as unequal.
    return a != null ? a.equals(b) : a == b;
  }

  // Static factory that routes through the registered instance, so run must have registered it
  // first.
  public static Entity constructor() {
    return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(String url) {
    return ((GitLabServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
  }
}
