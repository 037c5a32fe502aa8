package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Permission check - whether create group permission is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class CreateGroupCheck extends PermissionCheck {
  /**
   * Check for access to edit group of supplied project for current user.
   * @param project project to check
   */
  public CreateGroupCheck(Group project) {
    grp = project;
  }

  /** Simple check for access to edit xlinks which is basic right for edit group.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditXLinks();
  }
}
