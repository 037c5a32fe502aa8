/*
 * Maps the roles a subgroup link can grant onto Role values, one-letter link flags and a priority
 * used to pick the highest role across subgroups. forAttribute also turns the two moderator
 * attributes into MANAGER and APPROVER, and both lookups return null when nothing matches.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Role;

import org.eclipse.jdt.annotation.Nullable;

public enum SubGroupRole {

  GUEST(Role.GUEST, "g", 0),

  REVIEWER(Role.REVIEWER, "r", 1),

  CONTRIBUTOR(Role.CONTRIBUTOR, "c", 2),

  MANAGER(Role.MANAGER, "e", 3),

  APPROVER(Role.APPROVER, "a", 4);

  private final Role role;

  private final String groupForGroupFlags;

  private final int priority;

  SubGroupRole(Role role, String flags, int priority) {
    this.role = role;
    this.groupForGroupFlags = flags;
    this.priority = priority;
  }

  public String title() {
    return this.role.title();
  }

  public String attribute() {
    return this.role.attribute();
  }

  public Role role() {
    return this.role;
  }

  public String groupForGroupFlags() {
    return this.groupForGroupFlags;
  }

  /**
   * A null other counts as lower, so the first role found always wins; equal priorities return
   * false and keep the earlier role.
   */
  public boolean isHigher(@Nullable SubGroupRole other) {
    return other == null || this.priority > other.priority;
  }

  public static @Nullable SubGroupRole forAttribute(String attribute) {
    if (Role.MODERATOR.attribute().equals(attribute))
      return MANAGER;
    if (Role.MODERATOR_AND_APPROVER.attribute().equals(attribute))
      return APPROVER;
    for (SubGroupRole r : values()) {
      if (r.attribute().equals(attribute))
        return r;
    }
    return null;
  }

  /**
   * Matches the whole string exactly, so "ga" or "G" match nothing and return null.
   */
  public static @Nullable SubGroupRole forGroupForGroupFlags(String flags) {
    for (SubGroupRole r : values()) {
      if (r.groupForGroupFlags().equals(flags))
        return r;
    }
    return null;
  }

}
