package com.obvavik.base.rule;

import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MemberForGroupRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberForGroupRule.class);

  private static final Integer DEFAULT_HTTP_PORT = 80;

  private MemberForGroupRule() {}

  public static final Comparator<Membership> SORT_MEMBERSHIP_BY_MEMBER_NAME = new Comparator<Membership>() {
    @Override
    public int compare(Membership m1, Membership m2) {
      String f1 = m1.getMember().getSurname() + " " + m1.getMember().getFirstName();
      String f2 = m2.getMember().getSurname() + " " + m2.getMember().getFirstName();
      return f1.compareTo(f2);
    }
  };

  /**
   * Returns a list of memberships for the group of the given items. All
   * memberships from subgroups are also shown.
   *
   * @param subgroups  the group for group items
   * @param mfgs       the member for group items
   *
   * @return list of memberships for the group.
   */
  public static List<Membership> getGroupMemberships(Collection<GroupForGroup> subgroups,
                   Collection<MemberForGroup> mfgs) {
    Group mainGroup = null;
    Map<Group, GroupForGroup> subgroupsByGroup = new HashMap<>();
    if (subgroups != null) {
      for (GroupForGroup subgroup : subgroups) {
        subgroupsByGroup.put(subgroup.getMemberGroup(), subgroup);
        mainGroup = subgroup.getGroup();
      }
    }

    Map<Member, Membership> memberships = new HashMap<>();
    List<MemberForGroup> deleted = new ArrayList<>();
    if (mfgs != null) {
      for (MemberForGroup mfg : mfgs) {
        Member m = mfg.getMember();
        Group g = mfg.getGroup();
        // From a subgroup
        if (mainGroup != null && mainGroup.getId().longValue() != g.getId().longValue()) {
          GroupForGroup subgroup = subgroupsByGroup.get(g);
          if (subgroup == null || g.getId().longValue() != subgroup.getMemberGroup().getId().longValue())
            continue;
          Membership membership = memberships.get(m);
          if (membership == null) {
            membership = new Membership(subgroup.getGroup(), m);
            memberships.put(m, membership);
            membership.addSubGroup(subgroup, mfg);

          } else if (membership.isSubGroupMember()) {
            membership.addSubGroup(subgroup, mfg);
          }
        // Direct membership
        } else {
          if (isDeletedMember(mfg)) {
            deleted.add(mfg);
          } else {
            memberships.put(m, (new Membership(mfg)));
          }
        }
      }
    }
    // Add deleted direct memberships for members not already listed
    for (MemberForGroup mfg : deleted) {
      Member m = mfg.getMember();
      if (memberships.get(m) == null) {
        memberships.put(m, (new Membership(mfg)));
      }
    }
    return new ArrayList<>(memberships.values());
  }

  /**
   * Returns a list of memberships of the member of the given items.
   *
   * @param mfgs the member for group items
   *
   * @return list of memberships for the member.
   */
  public static List<Membership> getMemberMemberships(Collection<MemberForGroup> mfgs, boolean includeSubgroups, Database db)
      throws QueryFailedException {
    Map<Group, Membership> memberships = new HashMap<>();
    if (mfgs != null) {
      for (MemberForGroup mfg : mfgs) {
        Member m = mfg.getMember();
        Group g = mfg.getGroup();
        memberships.put(g, new Membership(mfg));
        if (includeSubgroups && MemberForGroupStatus.NORMAL == getStatus(mfg) && !GroupRule.isArchived(g)) {
          Collection<GroupForGroup> subgroups = DatabaseQuery.getGroupForGroupsBySubGroup(db, g.getId());
          if (subgroups == null || subgroups.isEmpty()) continue;
          for (GroupForGroup subgroup : subgroups) {
            Membership membership = memberships.get(subgroup.getGroup());
            // We only keep the first instance of this membership
            if (membership == null || membership.isSubGroupMember()) {
              if (membership == null) {
                membership = new Membership(subgroup.getGroup(), m);
                memberships.put(subgroup.getGroup(), membership);
              }
              membership.addSubGroup(subgroup, mfg);
            }

          }
        }
      }
    }
    return new ArrayList<>(memberships.values());
  }

  /**
   * Returns the membership of the member in the group.
   *
   * @param db         database connection
   * @param group      the group to check (must contain valid id and moderation status)
   * @param member     the member to check (must contain valid id and moderation status)
   * @param deleted    if not, will not show deleted membership
   *
   * @return the membership or null if none.
   *
   * @throws QueryFailedException
   */
  public static @Nullable Membership getMembership(Group group, Member member, boolean includeSubgroups, boolean deleted, Database db)
                     throws QueryFailedException {
    if (member == null || group == null) return null;
    Membership membership = null;
    Collection<MemberForGroup> mfgs = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, group.getId(), member.getId(),
        includeSubgroups);
    for (MemberForGroup mfg : mfgs) {
      if (mfg.getGroup().getId().longValue() == group.getId().longValue() && (deleted || !isDeletedMember(mfg))) {
        membership = new Membership(mfg);
        break;
      } else if (includeSubgroups && !isDeletedMember(mfg)) {
        GroupForGroup subgroup = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, group.getId(), mfg.getGroup().getId());
        if (membership == null) membership = new Membership(group, member);
        if (subgroup != null)
          membership.addSubGroup(subgroup, mfg);
      }
    }
    return membership;
  }

  /**
   * Check if the specified member is already assigned to the group (whether active or disabled)
   *
   * @param db
   * @param tr
   * @param mem
   * @param grp
   * @param notify
   * @param listed
   * @param mgd
   * @param forceRegister
   * @throws DatabaseException
   */
  public static MemberForGroup register(Database db, Transaction tr, Member mem, Group grp, String notify, boolean listed, MemberGroupDetails mgd, boolean forceRegister )
      throws DatabaseException {
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());
    if (mfg != null) {
      mfg.setNotification(notify);
      mfg.setListed(listed);
      if (mfg.getEditorFlags() == null || mfg.getEditorFlags().indexOf('n') == -1) {
        mfg.setEditor((grp.getFlags() != null && grp.getFlags().contains("t")));
      }
      if ((forceRegister || grp.getFlags() == null || (!grp.getFlags().contains("r") && !grp.getFlags().contains("c")))
          && mfg.getEditorFlags() != null) {
        // Clear the disabled, invited, self invited and moderated flags
        mfg.setEditorFlags(mfg.getEditorFlags().replaceAll("([dnsm])", ""));
      }
      if (mgd != null) mfg.setMemberGroupDetails(mgd);
    } else {
      mfg = MemberForGroup.create(db);
      mfg.setNotification(notify);
      mfg.setListed(listed);
      mfg.setMember(mem);
      mfg.setEditor((grp.getFlags() != null && grp.getFlags().contains("t")));
      if (!forceRegister && (grp.getFlags() != null && (grp.getFlags().contains("r") || grp.getFlags().contains("c")))) {
        // If group is for Reviewer/Contributor, then flag the editor flags as self invited.
        mfg.setEditorFlags("sd");
      }
      grp.addMembersForGroup(mfg);
      if (mgd != null) mfg.setMemberGroupDetails(mgd);
      mfg.insert(db);
      tr.commit(true);
    }
    // Remove from cache
    new UserDetailsManager().remove(mem.getId());
    return mfg;
  }

  /**
   * Returns true if this member has been 'logically' deleted.
   *
   * @param mfg
   * @return True if has been 'logically' deleted.
   */
  public static boolean isDeletedMember(MemberForGroup mfg) {
    return mfg != null && mfg.getEditorFlags() != null && mfg.getEditorFlags().indexOf('d') != -1;
  }

  /**
   * Returns the role depending on the editor flags in the group for group
   * item and the editor property.
   *
   * @param mfg  The MemberForGroup
   *
   * @return The role for a MemberForGroup
   */
  public static Role getRole(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags();
    boolean editor = mfg.getEditor() == null ? false : mfg.getEditor().booleanValue();
    boolean moderator = mfg.getModerator() != null;
    Role r = Role.forFlagsEditorModerator(flags, editor, moderator);
    if (r == null) {
      String groupname = (mfg.getGroup() != null) ? mfg.getGroup().getName() : null;
      String username = (mfg.getMember() != null) ? mfg.getMember().getUsername() : null;
      LOGGER.error("Invalid membership ID: {}, group: {}, username: {}, flags: {}, editor: {}, moderator: {}", mfg.getId(),
          groupname, username, flags, editor, moderator);
      r = Role.REVIEWER;
    }
    return r;
  }

  /**
   * Returns the status of a member/group.
   * @param mfg     the member for group
   * @return the status
   */
  public static MemberForGroupStatus getStatus(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags();
    if (flags == null) return MemberForGroupStatus.NORMAL;
    boolean disabled = (flags.indexOf('d') != -1);
    boolean invited = (flags.indexOf('n') != -1);
    boolean self_invited = (flags.indexOf('s') != -1);
    boolean moderated = (flags.indexOf('m') != -1);
    if (!disabled && !invited && !self_invited && !moderated) {
      return MemberForGroupStatus.NORMAL;
    } else if (disabled && invited && !self_invited && !moderated) {
      return MemberForGroupStatus.INVITED;
    } else if (disabled && !invited && self_invited && !moderated) {
      return MemberForGroupStatus.SELF_INVITED;
    } else if (disabled && !invited && !self_invited && moderated) {
      return MemberForGroupStatus.MODERATED;
    } else if (disabled && !invited && !self_invited && !moderated) {
      return MemberForGroupStatus.DISABLED;
    }
    return MemberForGroupStatus.UNKNOWN;

  }

}
