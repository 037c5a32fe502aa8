package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * Permission check - whether delete group permission is permitted for supplied group and current user.
 * This is based on the user being able to delete All xlinks and uris in the group.
 * @see PermissionCheck
 */
public final class DeleteGroupCheck extends PermissionCheck {
  /**
   * Check for access to groups of supplied group for current user.
   * @param gp group to check
   */
  public DeleteGroupCheck(Group gp) {
    grp = gp;
  }

  /** Simple check for delete group.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getDeleteAllXLinks() && perm.getDeleteURI();
  }
}
