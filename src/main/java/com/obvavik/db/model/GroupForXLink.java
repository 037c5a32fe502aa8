package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The link between an XLink and a group that may see it.
 */
@NonNullByDefault
public class GroupForXLink extends Entity<GroupForXLink> {

  private static final Link GROUP = Link.one();

  /**
   * @param db the database
   * @return a new, unstored link
   */
  public static GroupForXLink create(Database db) {
    return new GroupForXLink();
  }

  /** @return the group. */
  public @Nullable Group getGroup() { return ref(GROUP); }
  /** @param group the group */
  public void setGroup(@Nullable Group group) { setRef(GROUP, group); }
}
