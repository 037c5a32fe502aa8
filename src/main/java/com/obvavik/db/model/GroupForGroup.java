package com.obvavik.db.model;

import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The link making a group (the member group) a subgroup of another (the group).
 */
@NonNullByDefault
public class GroupForGroup extends Entity<GroupForGroup> {

  private static final Link GROUP = Link.one().pair(Group.MEMBER_GROUPS);
  private static final Link MEMBER_GROUP = Link.one();

  /** @return the main group. */
  public Group getGroup() { return ref(GROUP); }
  /** @return the subgroup. */
  public Group getMemberGroup() { return ref(MEMBER_GROUP); }
  /** @param group the main group */
  public void setGroup(@Nullable Group group) { setRef(GROUP, group); }
  /** @param group the subgroup */
  public void setMemberGroup(@Nullable Group group) { setRef(MEMBER_GROUP, group); }
  /** @return the role flag given to the subgroup's members (g, r, c, e or a), or null. */
  public @Nullable String getRoleFlags() { return get("roleFlags"); }
  /** @return the notification given to the subgroup's members, or null. */
  public @Nullable String getNotification() { return get("notification"); }
  /** @return whether the subgroup's members are listed, or null. */
  public @Nullable Boolean getListed() { return get("listed"); }
}
