package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * A PermissionCheck object that provides a permission check for manage oauth token.
 * <ul>
 * <li>The user must have the website Group membership privilege of Admin.</li>
 * <li>This is a literal reading, since we're not taking account of administrative privileges
 * such as manage file system.</li>
 * </ul>
 */
public final class ManageOAuthCheck extends PermissionCheck {
  private HttpServletRequest _req = null;

  /**
   * This object represents its specific requirement.
   */
  public ManageOAuthCheck(HttpServletRequest req) {
    _req = req;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Check for a site licence
    if (!AdminRule.checkLicense(db, perm, _req)) return false;
    // Dependent upon manager group
    return perm.getManageOAuth();
  }

}
