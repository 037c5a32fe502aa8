package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Permission check - whether edit all urls is permitted for current user.
 * For URL modification actions use this check even though the user may also have delete permissions.
 * @see PermissionCheck
 */
public final class EditAllURLsCheck extends PermissionCheck {

  /** Simple check for edit all urls. */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditAllURLs();
  }
}
