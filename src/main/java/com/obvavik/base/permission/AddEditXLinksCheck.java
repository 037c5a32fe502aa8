package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Permission check - whether add and edit xlinks is permitted for supplied group and current user.
 * If approver is true does the user have approveAllXLinks permission (this should be true to approve in workflow).
 * @see PermissionCheck
 */
public final class AddEditXLinksCheck extends PermissionCheck {
  /** Approver check = does check for approve all permission allow. */
  private boolean approver = false;

  /**
   * Check for access to XLinks of supplied group for current user.
   * @param group group to check
   * @param uri uri to check
   */
  public AddEditXLinksCheck(Group group, URI uri) {
    grp = group;
    this.uri = uri;
  }

  /**
   * Check for access to XLinks of supplied group for current user.
   * If approver is true does the user have approveAllXLinks permission (this should be true to approve in workflow).
   * @param group group to check
   * @param uri uri to check
   * @param approver boolean true if user is allowed to change status
   */
  public AddEditXLinksCheck(Group group, URI uri, boolean approver) {
    grp = group;
    this.uri = uri;
    this.approver = approver;
  }

  /** Simple check for add edit. */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // if approver is true then must have approve rights
    return perm.getAddEditXLinks() && (!approver || perm.getApproveAllXLinks());
  }
  
}
