package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Permission check - whether archive uri permission is granted for supplied uri and current user.
 * @see PermissionCheck
 */
public final class ArchiveURICheck extends PermissionCheck {
  /**
   * Check for access to archive uri.
   * @param uri uri to check
   * @param grp master group of the uri
   */
  public ArchiveURICheck(URI uri, Group grp) {
    this.uri = uri;
    this.grp = grp;
  }

  /**
   * Check for access to Archive uri.
   * For use with new uris.
   * @param group current master group 
   */
  public ArchiveURICheck(Group group) {
    grp = group;
  }

  /** Simple check for archive uri permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getArchiveURI();
  }
}
