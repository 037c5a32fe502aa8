package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

public final class ViewOrEditGroupCheck extends PermissionCheck {

  /**
   * This object represents the requirement to view or edit a particular Group.
   * The Group is the reference to the Group of current user in order to determine its membership.
   * @param grp The group from the request.
   */
  public ViewOrEditGroupCheck(Group grp) {
    this.grp = grp;
  }

  /**
   * Request to view or edit the Group details of the particular reference.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup() || perm.getEditGroup();
  }

}
