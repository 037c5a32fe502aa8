package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

/**
 * A PermissionCheck object that provides a permission check to register for a group.
 */
public final class RegisterForGroupCheck extends PermissionCheck {

  /** The member of the registration details. */
  private Member mem = null;

  private String message = null;

  /**
   * @param grp The group to register for.
   */
  public RegisterForGroupCheck(Group grp) {
    this.grp = grp;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Users who can edit the group can always register,
    // but other members can only do it if ...
    boolean res = false;
    if (perm.getEditGroup()) {
      res = true;
    } else if (mem != null && !mem.getId().equals(perm.getMemberId())) {
      this.message = "Your login does not match the registration details.";
    } else if (GroupRule.isPublicGroup(this.grp.getControlGroupName())) {
      // Always allow registration on open groups.
      res = true;
    } else if (perm.getUserDetails() != null &&
               this.grp.getControlGroupName() != null &&
               perm.getUserDetails().flags().containsKey(this.grp.getControlGroupName())) {
      res = true;
    } else {
      this.message = "You do not have access to register for this group.";
    }
    return res;
  }

  /** Response with an error message or any other specific message for the user */
  @Override
  public String getMessage() {
    return this.message;
  }

}
