/*
 * Represents one member's standing in a group, either held directly or derived only through
 * subgroups. Built from a MemberForGroup row, each getter reads that row. Built from a group and a
 * member, it collects the member's subgroup rows through addSubGroup, and computeFields merges
 * them on first read: it takes the highest role and notification found, and it lists the member if
 * any subgroup lists them. Add all subgroups before reading role, notification or listed, because
 * once both role and notification are known the merged values stop being recomputed.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public final class Membership {

  private final com.obvavik.db.model.Group parentGroup;

  /**
   * Maps each subgroup link to the member's row in that subgroup; addSubGroup only puts in rows
   * whose status is NORMAL.
   */
  private final Map<GroupForGroup, MemberForGroup> subgroups = new HashMap<>();

  private final Member member;

  /**
   * Null when the membership exists only through subgroups; when non-null, every getter reads this
   * row and ignores the subgroups.
   */
  private final @Nullable MemberForGroup memberForGroup;

  /**
   * Store fields so we don't have to compute them several times.
   */
  private @Nullable SubGroupRole role = null;

  /**
   * Cleared by computeFields as soon as any subgroup link carries its own role flags, so true
   * means no link overrode the member's role.
   */
  private boolean inheritRole = true;

  private @Nullable Notification notification = null;

  private boolean inheritNotification = true;

  /**
   * Set to true when a link is listed, or when a link has no listed value of its own and the
   * member row under it is listed; it is never reset to false.
   */
  private boolean listed = false;

  private boolean inheritListed = true;

  public Membership(com.obvavik.db.model.Group mainGroup, Member m) {
    this.member = m;
    this.parentGroup = mainGroup;
    this.memberForGroup = null;
  }

  public Membership(MemberForGroup mfg) {
    this.member = mfg.getMember();
    this.parentGroup = mfg.getGroup();
    this.memberForGroup = mfg;
  }

  public boolean isInheritRole() {
    return this.inheritRole;
  }

  public boolean isInheritNotification() {
    return this.inheritNotification;
  }

  public boolean isInheritListed() {
    return this.inheritListed;
  }

  /**
   * True for the group-and-member constructor, the only one that leaves the direct row null.
   */
  public boolean isSubGroupMember() {
    return this.memberForGroup == null;
  }

  public @Nullable Long getMemberForGroupID() {
    return this.memberForGroup == null ? null : this.memberForGroup.getId();
  }

  public Collection<GroupForGroup> getSubgroups() {
    return this.subgroups.keySet();
  }

  /**
   * Joins subgroup names with commas in HashMap iteration order, so subgroups A and B give "A,B"
   * or "B,A"; with no subgroups it returns null rather than an empty string.
   */
  public @Nullable String getSubgroupsAsString() {
    StringBuilder subgroupsAsString = new StringBuilder();
    for (GroupForGroup subgroup : this.subgroups.keySet()) {
      if (subgroupsAsString.length() > 0) {
        subgroupsAsString.append(',');
      }
      subgroupsAsString.append(subgroup.getMemberGroup().getName());
    }
    return subgroupsAsString.length() > 0 ? subgroupsAsString.toString() : null;
  }

  public Member getMember() {
    return member;
  }

  public com.obvavik.db.model.Group getGroup() {
    return this.parentGroup;
  }

  public void addSubGroup(GroupForGroup subgroup, MemberForGroup mfg) {
    // Rows in any other status are dropped here, so they never affect role, notification, listed
    // or isDeleted.
    if (MemberForGroupStatus.NORMAL == MemberForGroupRule.getStatus(mfg)) {
      this.subgroups.put(subgroup, mfg);
    }
  }

  public @Nullable Role getRole() {
    if (this.memberForGroup != null) {
      return MemberForGroupRule.getRole(this.memberForGroup);
    }
    // Must run before reading the cached role, which stays null until a subgroup supplies one.
    computeFields();
    return this.role == null ? null : this.role.role();
  }

  public boolean getListed() {
    if (this.memberForGroup != null) {
      // A null listed value on the row reads as false.
      return this.memberForGroup.getListed() == Boolean.TRUE;
    }
    computeFields();
    return this.listed;
  }

  public @Nullable Notification getNotification() {
    if (this.memberForGroup != null) {
      return Notification.forType(this.memberForGroup.getNotification());
    }
    computeFields();
    return this.notification;
  }

  public @Nullable Date getCreated() {
    if (this.memberForGroup != null) {
      return this.memberForGroup.getCreated();
    }
    return null;
  }

  public @Nullable MemberGroupDetails getMemberGroupDetails() {
    if (this.memberForGroup != null) {
      return this.memberForGroup.getMemberGroupDetails();
    }
    return null;
  }

  public boolean isDeleted() {
    if (this.memberForGroup != null) {
      return MemberForGroupRule.isDeletedMember(this.memberForGroup) ? true : false;
    }
    // A subgroup-only membership counts as deleted only if every subgroup row is deleted; with no
    // subgroups the loop never runs and the result is true.
    for (MemberForGroup submfg : this.subgroups.values()) {
      if (!MemberForGroupRule.isDeletedMember(submfg)) {
        return false;
      }
    }
    return true;
  }

  public MemberForGroupStatus getStatus() {
    if (this.memberForGroup != null) {
      return MemberForGroupRule.getStatus(this.memberForGroup);
    }
    // Subgroup-only memberships report NORMAL, which matches the filter in addSubGroup.
    return MemberForGroupStatus.NORMAL;
  }

  private void computeFields() {

    // To avoid lots of looping, only compute while the role or notification is unknown
    if (this.role == null || this.notification == null) {

      // Running the loop again gives the same result for the same subgroups, because the role and
      // notification only move upward, listed only turns on and the inherit flags only turn off.
      for (GroupForGroup subgroup : this.subgroups.keySet()) {
        MemberForGroup mfg = this.subgroups.get(subgroup);

        // Role:
        SubGroupRole subgroupRole = null;
        // Role flags have priority
        if (subgroup.getRoleFlags() != null) {
          // Flags on the link replace the member's own role in that subgroup; a flag string that
          // matches no role yields null, so that subgroup adds no role.
          subgroupRole = SubGroupRole.forGroupForGroupFlags(subgroup.getRoleFlags());
          this.inheritRole = false;
        } else {
          Role role = MemberForGroupRule.getRole(mfg);
          if (role != null) {
            subgroupRole = SubGroupRole.forAttribute(role.attribute());
          }
        }
        // Keeps the highest priority seen so far: subgroups giving REVIEWER (1) and then MANAGER
        // (3) leave MANAGER, whichever order they come in.
        if (subgroupRole != null && subgroupRole.isHigher(this.role)) {
          this.role = subgroupRole;
        }

        // Notification
        if (subgroup.getNotification() != null) {
          this.inheritNotification = false;
        }
        // The link's notification beats the member row's; a null or unknown type name gives null,
        // which notificationIsHigher never prefers.
        Notification subgroupNotification = Notification.forType(subgroup.getNotification() == null ? mfg.getNotification() : subgroup.getNotification());
        if (notificationIsHigher(subgroupNotification, this.notification)) {
          this.notification = subgroupNotification;
        }

        // Listed
        if (subgroup.getListed() != null) {
          this.inheritListed = false;
        }
        if (subgroup.getListed() != null && subgroup.getListed() == true) {
          this.listed = true;
        } else if (subgroup.getListed() == null && mfg.getListed() != null && mfg.getListed() == true) {
          this.listed = true;
        }
      }
    }
  }

  /**
   * Is the first notification higher than the second?
   *
   * @param n1 the first notification.
   * @param n2 the second notification.
   *
   * @return <code>true</code> if the first notification is higher;
   *         <code>false</code> otherwise.
   */
  private boolean notificationIsHigher(@Nullable Notification n1, @Nullable Notification n2) {
    // Ranks IMMEDIATE above ESSENTIAL above DAILY above WEEKLY above NONE; IMMEDIATE returns true
    // even against IMMEDIATE, which leaves the stored value unchanged.
    if (n1 == null) {
      return false;
    } else if (n2 == null) {
      return true;
    } else if (n1 == Notification.IMMEDIATE) {
      return true;
    } else if (n1 == Notification.ESSENTIAL && (n2 == Notification.DAILY || n2 == Notification.WEEKLY || n2 == Notification.NONE)) {
      return true;
    } else if (n1 == Notification.DAILY && (n2 == Notification.WEEKLY || n2 == Notification.NONE)) {
      return true;
    } else if (n1 == Notification.WEEKLY && n2 == Notification.NONE) {
      return true;
    }
    return false;
  }

}
