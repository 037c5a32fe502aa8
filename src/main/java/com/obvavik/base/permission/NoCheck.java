package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * A PermissionCheck object that provides the default result of success if you don't need anything,
 * But always has an Access status of permission granted.
 */
public final class NoCheck extends PermissionCheck {

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return true;
  }

}
