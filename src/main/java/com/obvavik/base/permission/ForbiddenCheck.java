package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * A PermissionCheck object that always has an Access status of permission denied.
 */
public final class ForbiddenCheck extends PermissionCheck {

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return false;
  }

}
