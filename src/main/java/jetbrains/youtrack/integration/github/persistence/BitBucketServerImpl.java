/*
 * Represents the Bitbucket server entity: it routes pushed commit payloads to the matching
 * repository processor and maps commit authors to YouTrack users. In process, the payload is
 * checked against the processor's path and missing branches are filled in. It then hands the
 * processor a provider closure that converts commits to DTOs through toDto. toDto uses
 * resolveUser, which extracts an e-mail, asks Bitbucket which login owns it and, if that login
 * matches the commit author, delegates the final user search to the shared server logic. getChange
 * fetches a single commit on demand through the same toDto path, but never drops commits because
 * of the committers group.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.rest.BitBucketAbstractCommit;
import jetbrains.youtrack.integration.github.rest.BitBucketCommit;
import jetbrains.youtrack.integration.github.rest.BitBucketCommits;
import jetbrains.youtrack.integration.github.rest.BitBucketRest;
import jetbrains.youtrack.integration.github.rest.BitBucketSingleCommit;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BitBucketServerImpl extends GithubCloneServerImpl {

  private static String __ENTITY_TYPE__ = "BitBucketServer";


  /**
   * Read once when the class loads; it is true only if the system property is set to "true",
   * ignoring case.
   */
  public static final boolean DISABLE_BITBUCKET_INTEGRATION = Boolean.getBoolean("jetbrains.youtrack.disableBitBucketIntegration");
  public static final String URL = "https://bitbucket.org";

  /**
   * Case-insensitive pattern for an e-mail-like token, so extractEmail can pull the address out of
   * a raw author string that also holds a display name.
   */
  private static final Pattern EMAIL_PATTERN = Pattern.compile("(([a-z0-9!#$%&\'*+\\/=?^_`{|}~.-]+)@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*)", Pattern.CASE_INSENSITIVE);

  protected static Log log = LogFactory.getLog(BitBucketServerImpl.class);


  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(final String _entityType_) {
    // Every new server entity starts with the fixed public Bitbucket url constant.
    Entity entity = (Entity) super._constructor(URL, _entityType_);
    return entity;
  }

  @Override
  public void process(final Entity processor, Object payload, final Entity entity) {
    final BitBucketCommits bbcs = (BitBucketCommits) payload;
    // The comparison ignores case, so a path of Team/Repo matches owner "team" and slug "repo". A
    // mismatch is logged and the whole payload is ignored.
    if (!(((String) PrimitiveAssociationSemantics.get(processor, "path", String.class, null)).equalsIgnoreCase(bbcs.repository.owner + "/" + bbcs.repository.slug))) {
      if (log.isWarnEnabled()) {
        log.warn("Changes processor " + (String) PrimitiveAssociationSemantics.get(processor, "path", String.class, null) + " does not match the reporsitory " + bbcs.repository.owner + "/" + bbcs.repository.slug);
      }
      return;
    }
    // The list sits in a mutable wrapper because the anonymous provider below must both read it
    // and clear it.
    final Wrappers._T<List<BitBucketCommit>> commits = new Wrappers._T<List<BitBucketCommit>>(bbcs.commits);
    // Only multi-commit payloads are touched. For branches null, null and "master", the two
    // unlabeled commits become "master"; a single commit keeps its branch as is.
    if (ListSequence.fromList(commits.value).count() > 1) {
      final String branch = ListSequence.fromList(commits.value).last().branch;
      ListSequence.fromList(commits.value).where(new IWhereFilter<BitBucketCommit>() {
        public boolean accept(BitBucketCommit it) {
          return it.branch == null;
        }
      }).visitAll(new IVisitor<BitBucketCommit>() {
        public void visit(BitBucketCommit it) {
          it.branch = branch;
        }
      });
    }

    ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(processor, "ChangesProcessor")).process(new _FunctionTypes._return_P1_E0<Iterable<CommonChangeDTO>, Entity>() {
      public Iterable<CommonChangeDTO> invoke(Entity cp) {
        // Commits that toDto rejects come back as null and are removed by the filter below.
        Iterable<CommonChangeDTO> dtos = (Iterable<CommonChangeDTO>) ListSequence.fromList(commits.value).select(new ISelector<BitBucketCommit, CommonChangeDTO>() {
          public CommonChangeDTO select(BitBucketCommit it) {
            return ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketServer")).toDto(it, cp, it.author, it.rawAuthor, true, entity);
          }
        }).toListSequence().where(new IWhereFilter<CommonChangeDTO>() {
          public boolean accept(CommonChangeDTO it) {
            return it != null;
          }
        });
        // Drops the wrapper's reference to the raw commit list once the commits have been mapped
        // to DTOs.
        commits.value = null;
        return dtos;
      }
    }, processor);
  }

  private CommonChangeDTO toDto(BitBucketAbstractCommit bbc, Entity cp, String author, String rawauthor, boolean enforceCommittersGroup, final Entity entity) {
    Entity proc = (Entity) DnqUtils.cast(cp, "BitBucketChangesProcessor");
    Tuples._2<Entity, Entity> userAndReason = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketServer")).resolveUser(proc, author, rawauthor, entity);
    // A missing user is only logged at debug level; the commit is still turned into a DTO that
    // carries a null user and the reason.
    if (EntityOperations.equals(userAndReason._0(), (Entity) null)) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logDebug("Could not find YouTrack user for " + ((author != null && author.length() != 0) ? author : "") + " (" + rawauthor + ")", cp);
    } else if (enforceCommittersGroup && EntityOperations.equals(userAndReason._1(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get())) {
      ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor")).logInfo("Skipping commit " + bbc.getHash() + " by " + ((author != null && author.length() != 0) ? author : "") + " (" + rawauthor + ") since they do not belong to the committers group", cp);
      // Only a commit with a resolved user whose reason is not-in-committers-group, and only when
      // enforcement is on, returns null here; process filters these out.
      return null;
    }
    return new BitBucketChangeDTO(null, userAndReason._0(), userAndReason._1(), bbc, cp);
  }

  public Tuples._2<Entity, Entity> resolveUser(Entity bbcp, String author, String rawAuthor, final Entity entity) {
    // Checks run in order and each failure returns a null user with a specific reason: no raw
    // author, no e-mail in it, no Bitbucket login for the e-mail, or a login that differs from the
    // author.
    if (rawAuthor == null || rawAuthor.length() == 0) {
      return MultiTuple.from((Entity) DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_USER_INFO_PROVIDED.get());
    }
    String email = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketServer")).extractEmail(rawAuthor, entity);
    if (email == null || email.length() == 0) {
      return MultiTuple.from((Entity) DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_RAW_EMAIL.get());
    }
    BitBucketRest rest = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketServer")).getRest(entity);
    // Bitbucket is queried with the repository processor's login and password, not with any
    // server-level account.
    String username = rest.findUserLogin((String) PrimitiveAssociationSemantics.get(bbcp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(bbcp, "password", String.class, null), email);
    if (username == null) {
      return MultiTuple.from((Entity) DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_USER_BY_EMAIL.get());
    }
    // The comparison ignores case, and a null author never matches, so it gets the same
    // no-user-by-email reason as a failed lookup.
    if (!(username.equalsIgnoreCase(author))) {
      return MultiTuple.from((Entity) DnqUtils.cast(null, "User"), NoUserReasonImpl.BITBUCKET_NO_USER_BY_EMAIL.get());
    }
    // The final lookup is by e-mail in the shared server logic, which receives the Bitbucket
    // reason entities for not found, not unique and not in the committers group.
    return ((GithubCloneServerImpl) DnqUtils.getPersistentClassInstance(entity, "GithubCloneServer")).resolveUser(email, bbcp, NoUserReasonImpl.BITBUCKET_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.BITBUCKET_USER_NOT_UNIQUE.get(), NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.get(), entity);
  }

  private String extractEmail(String rawAuthor, final Entity entity) {
    Matcher matcher = EMAIL_PATTERN.matcher(rawAuthor);
    // Uses find rather than matches, so the first e-mail anywhere in the string is returned. A
    // name followed by an e-mail in angle brackets yields just the e-mail part.
    if (matcher.find()) {
      return matcher.group();
    }
    return null;
  }

  public CommonChangeDTO getChange(final Iterable<Entity> processors, final String version, final Entity entity) {
    BitBucketRest rest = ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketServer")).getRest(entity);

    // Tries each processor's credentials and path in turn; the first that returns the commit wins,
    // and if none does the result is null.
    for (Entity processor : processors) {
      Entity cp = (Entity) DnqUtils.cast(processor, "BitBucketChangesProcessor");
      BitBucketSingleCommit commit = rest.getCommit((String) PrimitiveAssociationSemantics.get(cp, "login", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "password", String.class, null), (String) PrimitiveAssociationSemantics.get(cp, "path", String.class, null), version);
      if (commit != null) {
        // A commit whose author has no linked Bitbucket user passes a null username. Enforcement
        // is off here, so a known user is never dropped for group membership.
        return ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(entity, "BitBucketServer")).toDto(commit, processor, ((commit.author.user == null) ? null : commit.author.user.username), commit.author.raw, false, entity);

      }
    }

    return null;
  }

  @Override
  public String getType(final Entity entity) {
    return "Bitbucket";
  }

  @Override
  public boolean isEnabled(final Entity entity) {
    // Ignores the entity; the flag is global for the process.
    return !(DISABLE_BITBUCKET_INTEGRATION);
  }

  private BitBucketRest getRest(Entity entity) {
    // Builds a new client on each call from this server entity's own url and sslKey.
    return new BitBucketRest((String) PrimitiveAssociationSemantics.get(entity, "url", String.class, null), (Entity) AssociationSemantics.getToOne(entity, "sslKey"));
  }

  public static Entity constructor() {
    return ((BitBucketServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(__ENTITY_TYPE__);
  }
}
