package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Permission check - whether add urls is permitted for current user.
 * @see PermissionCheck
 */
public final class AddURLsCheck extends PermissionCheck {
  /** Simple check for add urls. */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getAddURLs();
  }
}
