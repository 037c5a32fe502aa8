package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Permission check - whether add version is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class AddVersionCheck extends PermissionCheck {
  /**
   * Check for access.
   * @param group group to check
   * @param uri uri to check
   */
  public AddVersionCheck(Group group, URI uri) {
    grp = group;
    this.uri = uri;
  }

  /** Simple check for add version.  */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getApproveAllXLinks() && 
          (uri != null && ((!uri.getExternal() && perm.getEditURI()) || 
                          (uri.getExternal() && perm.getEditAllURLs()
                          )));
  }
}
