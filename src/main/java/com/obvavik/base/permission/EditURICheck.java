package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

/**
 * A PermissionCheck object that provides a permission check for creating or editting a URI
 * of a Group.
 * <ul>
 * <li>The user must have the Group membership privilege of Admin or Editor.</li>
 * <li>This is a literal reading, since we're not taking account of administrative privileges
 * such as manage file system.</li>
 * </ul>
 */
public final class EditURICheck extends PermissionCheck {

  /**
   * This is the object type to which access is to be granted.
   * This is used to find the Group and Member details.
   */
  public EditURICheck(URI uri) {
    this.uri = uri;
  }

  /**
   * This is the object type to which access is to be granted.
   * This is used to find the Group and Member details.
   */
  public EditURICheck(GroupURI guri) {
    this.guri = guri;
  }

  /**
   * The Group reference is retained to find group membership of current member. 
   * It specifies the Group of the URI.
   */
  public EditURICheck(Group grp) {
    this.grp = grp;
  }

  /**
   * This is the object type to which access is to be granted.
   * The Group must be provided explicitly.
   */
  public EditURICheck(Group g, URI uri) {
    this.grp = g;
    this.uri = uri;
  }

  /**
   * This is the object type to which access is to be granted.
   * The Group must be provided explicitly.
   */
  public EditURICheck(Group g, String uri) {
    this.grp = g;
    this.uriString = uri;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditURI();
  }

}
