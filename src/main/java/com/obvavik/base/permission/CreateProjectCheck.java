package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission check - whether create project permission is granted for current user.
 * Also checks the license.
 * @see PermissionCheck
 */
public final class CreateProjectCheck extends PermissionCheck {

  /** Request object passed to the license check. */
  private HttpServletRequest _req = null;

  /**
   * Check for access to create project for current user.
   * No request is passed to the license check.
   */
  public CreateProjectCheck() {
    super();
  }

  /**
   * Check for access to create project for current user.
   * The request is passed to the license check.
   */
  public CreateProjectCheck(HttpServletRequest req) {
    super();
    this._req = req;
  }

  /** Simple check for create project.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (!AdminRule.checkLicense(db, perm, _req)) return false;
    return perm.getCreateProject();
  }

}
