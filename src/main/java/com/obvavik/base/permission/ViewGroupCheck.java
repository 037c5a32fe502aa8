package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * A PermissionCheck object that provides a permission check for viewing a Group.
 * <ul>
 * <li>The user must have the Group membership privilege of Admin or Editor.</li>
 * </ul>
 */
public final class ViewGroupCheck extends PermissionCheck {

  /**
   * This object represents its specific requirement,
   * simply that the current user is the same as the user for a particular Group.
   * The Group is the reference to the Group of current user in order to determine its membership.
   * @param grp The group from the request.
   */
  public ViewGroupCheck(Group grp) {
    this.grp = grp;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup();
  }

}
