package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Permission check - whether configure project is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class ConfigureProjectCheck extends PermissionCheck {
  /**
   * Check for access to groups of supplied group for current user.
   * @param group group to check
   */
  public ConfigureProjectCheck(Group group) {
    grp = group;
  }

  /** Simple check for configure project.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getConfigProject();
  }
}
