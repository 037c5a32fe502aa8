package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Permission check - whether archive group permission is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class ArchiveGroupCheck extends PermissionCheck {
  /**
   * Check for access.
   * @param group group to check
   */
  public ArchiveGroupCheck(Group group) {
    grp = group;
  }

  /** Simple check for archive group. */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getArchiveGroup();
  }
}
