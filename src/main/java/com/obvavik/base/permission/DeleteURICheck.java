package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

/**
 * Permission check - whether delete uri permission is granted for supplied uri and current user.
 * @see PermissionCheck
 */
public final class DeleteURICheck extends PermissionCheck {
  /**
   * Check for access to Delete uri.
   * @param uri uri to check
   */
  public DeleteURICheck(URI uri) {
    this.uri = uri;
  }

  /**
   * Check for access to Delete uri.
   * @param group current master group 
   * @param uri uri to check
   */
  public DeleteURICheck(Group group, URI uri) {
    grp = group;
    this.uri = uri;
  }

  /** Simple check for delete uri permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (URIs.isExternal(uri) && !perm.getEditAllURLs()) return false;
    return perm.getDeleteURI();
  }
}
