package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The link between a group and a group URI, saying whether the group may edit its URIs.
 */
@NonNullByDefault
public class GroupURIForGroup extends Entity<GroupURIForGroup> {

  private static final Link GROUP = Link.one().pair(Group.GROUP_URIS);
  private static final Link GROUP_URI = Link.one().pair(GroupURI.GROUP_URI_FOR_GROUPS);

  /**
   * @param db the database
   * @return a new, unstored link
   */
  public static GroupURIForGroup create(Database db) {
    return new GroupURIForGroup();
  }

  /** @return the group. */
  public @Nullable Group getGroup() { return ref(GROUP); }
  /** @param group the group */
  public void setGroup(@Nullable Group group) { setRef(GROUP, group); }
  /** @return the group URI. */
  public @Nullable GroupURI getGroupURI() { return ref(GROUP_URI); }
  /** @param guri the group URI */
  public void setGroupURI(@Nullable GroupURI guri) { setRef(GROUP_URI, guri); }
  /** @return whether the group may edit the URIs. */
  public boolean getEditURIs() { return Boolean.TRUE.equals(get("editURIs")); }
  /** @param edit whether the group may edit the URIs */
  public void setEditURIs(boolean edit) { put("editURIs", edit); }
}
