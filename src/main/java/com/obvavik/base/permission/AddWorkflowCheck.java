package com.obvavik.base.permission;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Permission check - whether add workflow is permitted for supplied group and current user.
 * @see PermissionCheck
 */
public final class AddWorkflowCheck extends PermissionCheck {
  /** List of status codes to check each must be approved for the user to qualify for the workflow change. */
  private final List<String> statuses = new ArrayList<String>();

  /**
   * Check for access to XLinks of supplied group for current user.
   * @param group group to check
   * @param uri uri to check
   */
  public AddWorkflowCheck(Group group, URI uri) {
    grp = group;
    this.uri = uri;
  }

  /**
   * Check for access to XLinks of supplied group for current user.
   * Check that status list are all approved for the user if not the check fails.
   * @param group group to check
   * @param uri uri to check
   * @param thestatuses status codes to check
   */
  public AddWorkflowCheck(Group group, URI uri, List<String> thestatuses) {
    grp = group;
    this.uri = uri;
    if (thestatuses != null) this.statuses.addAll(thestatuses);
  }

  /** Check workflow status against group list. 
   * @return true if the user is allowed to make this change
   * 
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (!perm.getAddWorkflowXLinks()) return false;
    // if the status code list is empty should be fine as normal add
    if (statuses.isEmpty()) return true;
    // load group property
    Properties groupProperties;
    try {
      groupProperties = GroupProperties.get(db, grp);
    } catch (QueryFailedException e) {
      // report no permission to change workflow in this case rather than an exception
      return false;
    } catch (IOException e) {
      // report no permission to change workflow in this case rather than an exception
      return false;
    }
    // establish property name
    String propertyName = getPropertyName(perm);
    String propertyValue = groupProperties.getProperty(propertyName, "");
    // check that the status codes are allowed
    List<String> allowedStatuses = Arrays.asList(propertyValue.split(","));
    for (String s : statuses) {
      if (!allowedStatuses.contains(s)) return false;
    }
    return true;
  }

  private String getPropertyName(Permissions perm) {
    if (Boolean.TRUE.equals(perm.getApproveAllXLinks())) {
      return "documentStatusApprover";
    }
    if (Boolean.TRUE.equals(perm.getEditAllXLinks())) {
      return "documentStatusManager";
    }
    if (Boolean.TRUE.equals(perm.getSetGroups())) {
      return "documentStatusContributor";
    }
    return "documentStatusReviewer";
  }

}
