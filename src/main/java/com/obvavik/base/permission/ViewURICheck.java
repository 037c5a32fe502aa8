package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

/**
 * A PermissionCheck object that provides a permission check for viewing a URI of a Group.
 * <ul>
 * <li>The user must have the Group membership privilege of Contributor, Owner, Editor or Admin.</li>
 * </ul>
 */
public final class ViewURICheck extends PermissionCheck {

  /**
   * The URI object, whose Group and Member details are included in the permission request.
   * @param uri The URI for which permissions is requested.
   */
  public ViewURICheck(URI uri) {
    this.uri = uri;
  }

  /**
   * The URI object, whose Group and Member details are included in the permission request.
   * @param grp The Group (that this URI is on) for which permissions is requested.
   * @param uri The URI for which permissions is requested.
   */
  public ViewURICheck(Group grp, URI uri) {
    this.grp = grp;
    this.uri = uri;
  }

  /**
   * The GroupURI object, whose Group and Member details are included in the permission request.
   * @param guri The GroupURI for which permissions is requested.
   */
  public ViewURICheck(GroupURI guri) {
    this.guri = guri;
  }

  /**
   * The URI string, which is included in the permission request.
   * @param uri The URI for which permissions is requested.
   */
  public ViewURICheck(String uri) {
    this.uriString = uri;
  }

  /**
   * The URI string, which is included in the permission request.
   * @param grp The Group (that this URI is on) for which permissions is requested.
   * @param uri The URI for which permissions is requested.
   */
  public ViewURICheck(Group grp, String uri) {
    this.grp = grp;
    this.uriString = uri;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewURI();
  }

}
