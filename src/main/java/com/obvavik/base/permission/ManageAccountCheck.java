package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * A PermissionCheck object that provides a permission check for creating or editing an account.
 * <ul>
 * <li>The user must have the website Group membership privilege of Admin.</li>
 * <li>This is a literal reading, since we're not taking account of administrative privileges
 * such as manage file system.</li>
 * </ul>
 */
public final class ManageAccountCheck extends PermissionCheck {

  /**
   * This object represents its specific requirement.
   */
  public ManageAccountCheck() {}

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getManageAccount();
  }

}
