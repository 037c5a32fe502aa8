package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;

import java.util.HashSet;
import java.util.Set;

/**
 * An object that checks permissions, for which case the source reference may be any type 
 * (a Group, a URI or an XLink)
 * and the requirement may be any combination of authentication status,
 * membership in a list of groups and particular membership privileges,
 * or restricted to an owner or administrator.
 * 
 * <p>This subclasses must:
 * <ol>
 * <li>set the source object of the check.</li>
 * <li>implement the access check against the loaded Permissions.</li>
 * </ol>
 * 
 * @see Permissions.Status
 */
public abstract class PermissionCheck {

  /**
   * The group for which this requires permission information.
   */
  protected Group grp = null;

  /**
   * The URI for which this requires permission information.
   */
  protected URI uri = null;

  /**
   * The group URI for which this requires permission information.
   */
  protected GroupURI guri = null;

  /**
   * The URI String that is available for this requires permission information.
   */
  protected String uriString = null;

  /**
   * This allows the role of the URI's Group to be determined for ACL checks.
   */
  protected Boolean isFolder = null;

  /**
   * This can be used to skip the check for IP address, which would otherwise be performed
   * in all requests. 
   */
  protected boolean checkAllowed = true;

  protected boolean authenticated = false;
  protected boolean access = false;

  /**
   * The XLink to be tested.
   */
  protected XLink xl = null;

  /**
   * Request the results of the check.
   * @param db The database on which to perform the request.
   * @param perm The place to put the Permissions report.
   */
  public abstract boolean hasAccess(Database db, Permissions perm);

  /**
   * Response with an error message or any other specific message for the user
   * @return A message from the permissions check if available otherwise null.
   */
  public String getMessage() {
    return null;
  }

  /**
   * Loads the permissions for the parameters of this check, unless they are already loaded.
   * @param db The database of the desired source object.
   * @param perm The permissions for the source.
   * @throws PermissionException If the permissions cannot be loaded.
   */
  public final void getPermissions(Database db, Permissions perm) throws PermissionException {

    // Determine the requested parameters - but only for the parameters of this check.

    String grp_name = null;
    if (this.grp != null) {
      grp_name = this.grp.getName();
    }

    Long uri_id = null;
    Long guri_id = null;
    if (this.uri != null) {
      uri_id = this.uri.getId();
      this.uriString = URIRule.getURIString(this.uri);
      this.isFolder = "folder".equals(this.uri.getType());
    } else if (this.guri != null) {
      guri_id = this.guri.getId();
      this.uriString = GroupURIRule.getURIString(this.guri);
      this.uriString = GroupURIs.truncatePath(this.uriString);
      // A group URI is always treated as a folder
      this.isFolder = Boolean.TRUE;
    }
    Long xlink_id = null;
    Set<String> xlink_grp_names = null;
    if (this.xl != null) {
      xlink_id = this.xl.getId();
      xlink_grp_names = new HashSet<>(Groups.getGroupNames(XLinkRule.getGroups(this.xl)));
    }

    if (!equivalent(grp_name, perm.getGroupName()) ||
        !equivalent(uri_id, perm.getUriId()) ||
        !equivalent(guri_id, perm.getGroupUriId()) ||
        !equivalent(this.uriString, perm.getUriString()) ||
        !equivalent(this.isFolder, perm.getIsFolder()) ||
        !equivalent(xlink_id, perm.getXLinkId()) ||
        !equivalent(xlink_grp_names, perm.getXLinkGroupNames()) ||
        perm.getStatus() != Permissions.Status.SUCCESS ||
        perm.getAuthenticate()) {

      perm.reset();
      perm.setGroupName(grp_name);
      perm.setUriId(uri_id);
      perm.setGroupUriId(guri_id);
      perm.setUriString(this.uriString);
      perm.setIsFolder(this.isFolder);
      perm.setXLinkId(xlink_id);
      perm.setXLinkGroupNames(xlink_grp_names);

      perm.loadPermissions(db);
    }
    this.authenticated = perm.isLoggedIn();
  }

  private static boolean equivalent(Object o1, Object o2) {
    if ((o1 == null) && (o2 == null)) return true;
    return (o1 != null) && o1.equals(o2);
  }

}
