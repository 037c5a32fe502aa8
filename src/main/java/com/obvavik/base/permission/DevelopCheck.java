package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Permission check - whether develop permission is granted for current user.
 * @see PermissionCheck
 */
public final class DevelopCheck extends PermissionCheck {

  /** Simple check for develop.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getDevelop();
  }
}
