package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission check - whether admin database is permitted for current user.
 * Access to admin functions require that the permission is granted and the request
 * passes the server name check.
 * @see PermissionCheck
 */
public final class AdminDatabaseCheck extends PermissionCheck {
  /** Request object to use for the server name check. */
  private HttpServletRequest _req = null;

  /**
   * Check for access.
   */
  public AdminDatabaseCheck(HttpServletRequest req) {
    this._req = req;
  }

  /** Simple check for admin database.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // first check the server name
    if (!AdminRule.checkServerName(_req)) return false;
    // provided that has worked return result for actual permission
    return perm.getAdminDatabase();
  }
}
