package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * A PermissionCheck object that provides a permission check for viewing any Members.
 * <ul>
 * <li>The user must have the Group membership privilege of Admin or Editor.</li>
 * </ul>
 */
public final class ViewMembersCheck extends PermissionCheck {

  /**
   * This object represents its specific requirement for a particular Group.
   * The Group is the reference to the Group of current user in order to determine its membership.
   * @param grp The group from the request.
   */
  public ViewMembersCheck(Group grp) {
    this.grp = grp;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewMembers();
  }

}
