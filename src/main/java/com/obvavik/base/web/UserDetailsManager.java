package com.obvavik.base.web;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Gets the {@link UserDetails} of members, from a cache shared by all instances or from the database.
 *
 * <p>Anonymous users (no member ID) get details without any group.
 */
public final class UserDetailsManager {

  /** Cached details by member ID and whether archived groups are included. */
  private static final Map<String, UserDetails> CACHE = new ConcurrentHashMap<>();

  /** Incremented on every removal, so that details loaded before a removal are not cached. */
  private static final AtomicLong GENERATION = new AtomicLong();

  /**
   * Shared by anonymous users and unknown members, and never put in the cache.
   */
  private static final UserDetails ANONYMOUS = new UserDetails.Builder().build();

  /**
   * @param memberId the member ID, <code>null</code> for an anonymous user
   * @param archived whether archived groups are included
   * @return the cached details, <code>null</code> if they are not cached
   */
  public @Nullable UserDetails get(@Nullable Long memberId, boolean archived) {
    // Anonymous users never touch the cache.
    return memberId == null ? ANONYMOUS : CACHE.get(key(memberId, archived));
  }

  /**
   * Returns the details of a member, loading them from the database if they are not cached.
   *
   * @param db       the database
   * @param memberId the member ID, <code>null</code> for an anonymous user
   * @param archived whether archived groups are included
   * @return the details (without any group for an anonymous user or an unknown member)
   * @throws QueryFailedException if the memberships cannot be loaded
   */
  public UserDetails get(Database db, @Nullable Long memberId, boolean archived) throws QueryFailedException {
    UserDetails details = get(memberId, archived);
    if (details != null || memberId == null) return details != null ? details : ANONYMOUS;
    // Read before loading. If a removal runs during the load, the counter changes, so the details
    // are returned but not cached.
    long generation = GENERATION.get();
    Member member = DatabaseQuery.getMemberById(db, memberId);
    // An unknown member is not cached, so the next call queries the database again.
    if (member == null) return ANONYMOUS;
    details = load(db, member, archived);
    // The check and the put hold the lock that removals take, so no removal can fall between them.
    synchronized (CACHE) {
      if (GENERATION.get() == generation) CACHE.put(key(memberId, archived), details);
    }
    return details;
  }

  /**
   * Removes the cached details of a member, after a change to the member's groups.
   *
   * @param memberId the member ID
   */
  public void remove(Long memberId) {
    synchronized (CACHE) {
      GENERATION.incrementAndGet();
      // Details are cached under both keys, one with archived groups and one without.
      CACHE.remove(key(memberId, true));
      CACHE.remove(key(memberId, false));
    }
  }

  /**
   * Removes the cached details of every member, after a change that affects them all.
   */
  public void removeAll() {
    synchronized (CACHE) {
      GENERATION.incrementAndGet();
      CACHE.clear();
    }
  }

  private static UserDetails load(Database db, Member member, boolean archived) throws QueryFailedException {
    Map<String, String> flags = new HashMap<>();
    for (Membership membership : MemberForGroupRule.getMemberMemberships(member.getGroupsForMemberCol(), true, db)) {
      Group group = membership.getGroup();
      // Only NORMAL memberships count, and archived groups only when asked for.
      if (membership.getStatus() != MemberForGroupStatus.NORMAL || (!archived && GroupRule.isArchived(group))) continue;
      String role = roleFlags(membership.getRole());
      // For example a manager ("ce") in a group flagged 'u' gets "ceu"; 'u' is added only to roles
      // containing 'c'.
      flags.put(group.getName(), group.hasFlag('u') && role.indexOf('c') != -1 ? role + 'u' : role);
    }
    UserDetails.Builder builder = new UserDetails.Builder();
    for (Map.Entry<String, String> entry : flags.entrySet()) {
      builder.setFlags(entry.getKey(), entry.getValue());
      // The member is in the projects of the group, if not directly then through the group
      for (String p = GroupRule.getParentProjectName(entry.getKey()); p != null; p = GroupRule.getParentProjectName(p)) {
        // Checked against the direct memberships rather than the builder, so the HashMap order
        // never lets "i" replace a parent's own flags.
        if (!flags.containsKey(p)) builder.setFlags(p, "i");
      }
    }
    return builder.build();
  }

  private static String roleFlags(@Nullable Role role) {
    SubGroupRole r = role == null ? null : SubGroupRole.forAttribute(role.attribute());
    // A null role or an unknown attribute gives the reviewer flags.
    if (r == null) return SubGroupRole.REVIEWER.groupForGroupFlags();
    switch (r) {
      case APPROVER: return "ace";
      case MANAGER: return "ce";
      default: return r.groupForGroupFlags();
    }
  }

  private static String key(Long memberId, boolean archived) {
    // For example member 42 gives "42" and "42-archived".
    return memberId + (archived ? "-archived" : "");
  }

}
