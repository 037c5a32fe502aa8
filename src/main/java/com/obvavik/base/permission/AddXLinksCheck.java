package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

/**
 * Permission check - whether add xlinks is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class AddXLinksCheck extends PermissionCheck {
  /** The list of group names "groupname, groupname". */
  private String groupNames = null;

  /**
   * Check for access to add XLinks of supplied group for current user.
   * @param grp group to check.
   */
  public AddXLinksCheck(Group grp) {
    this.grp = grp;
  }

  /**
   * Check for access to add XLinks to supplied uri for current user.
   * If supplied group names are only the personal name of the current user then need view uri permission.
   * @param uri uri to check
   * @param groupnames the list of groupnames "groupname, groupname"
   */
  public AddXLinksCheck(URI uri, String groupnames) {
    this.uri = uri;
    this.groupNames = groupnames;
  }

  /**
   * Check for access to add XLinks to supplied uri string for current user.
   * @param uristring uri string to check
   * @param groupnames the list of groupnames "groupname, groupname"
   */
  public AddXLinksCheck(String uristring, String groupnames) {
    this.uriString = uristring;
    this.groupNames = groupnames;
  }

  /** 
   * Simple check for add links. 
   * If group names are supplied and only a personal group should allow it through 
   * provided here user can add link to uris they can view even if they cannot edit xlinks.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (groupNames != null) {
      // check if the group name is a personal group and user can view the target uri
      if (!groupNames.contains(",") && perm.getMemberId() != null &&
          groupNames.trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupName(perm.getMemberId()))
       ) {
          return perm.getViewURI();
      }
    }
    return perm.getAddXLinks();
  }
}
