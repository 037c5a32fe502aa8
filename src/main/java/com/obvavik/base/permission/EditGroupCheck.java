package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Permission check - whether edit group permission is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class EditGroupCheck extends PermissionCheck {
  /**
   * Check for access to edit group of supplied project for current user.
   * @param group project to check
   */
  public EditGroupCheck(Group group) {
    grp = group;
  }

  /** Simple check for edit group.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditGroup();
  }
}
