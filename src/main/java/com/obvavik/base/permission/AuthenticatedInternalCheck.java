package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Permission check - whether the current user is an authenticated member (has a member ID).
 * @see PermissionCheck
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {
  /** Simple check for member id.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getMemberId() != null;
  }
}
