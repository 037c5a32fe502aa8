package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission check - whether admin system is permitted for current user.
 * Always checks the license.
 * @see PermissionCheck
 */
public final class AdminSystemCheck extends PermissionCheck {

  /** Request object passed to the license check. */
  private HttpServletRequest _req = null;

  /**
   * Default Check for access to admin system.
   * No request is passed to the license check.
   */
  public AdminSystemCheck() {
    super();
  }

  /**
   * Check for access to admin system, passing the request to the license check.
   */
  public AdminSystemCheck(HttpServletRequest req) {
    super();
    this._req = req;
  }

  /**
   * Check for access to admin system.
   * @param checkAllowed value of the check allowed flag
   */
  public AdminSystemCheck(boolean checkAllowed) {
    this.checkAllowed = checkAllowed;
  }

  /** Simple check for system.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (!AdminRule.checkLicense(db, perm, _req)) return false;
    return perm.getAdminSystem();
  }
}
