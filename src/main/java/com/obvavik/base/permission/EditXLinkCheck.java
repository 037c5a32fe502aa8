package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

/**
 * A PermissionCheck object that provides a permission check for editting an XLink of a URI
 * of a Group.
 * <ul>
 * <li>The client must be logged in.</li>
 * <li>The editor will be the author of the XLink, or be able to edit all XLinks.</li>
 * </ul>
 */
public final class EditXLinkCheck extends PermissionCheck {

  private boolean changeAuthor = false;
  private boolean changeCreated = false;

  public EditXLinkCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  public EditXLinkCheck(String uristring, XLink xl) {
    this.uriString = uristring;
    this.xl = xl;
  }

  /**
   * Sets whether the change includes the author of the XLink.
   * @param atrue <code>true</code> if the author is changed.
   */
  public void setChangeAuthor(boolean atrue) { this.changeAuthor = atrue; }

  /**
   * Sets whether the change includes the creation date of the XLink.
   * @param atrue <code>true</code> if the creation date is changed.
   */
  public void setChangeCreated(boolean atrue) { this.changeCreated = atrue; }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (perm.getEditAllXLinks()) return true;
    // So we don't have permission to edit all XLinks.
    // Changing the creation date, or the author of a link that is not author-only without member, is refused.
    if (changeCreated || (changeAuthor && (xl.getMember() != null || !xl.getAuthorOnly()))) {
      return false;
    }
    boolean access = false;
    try {
      Long memberid = perm.getMemberId();
      Member mem = null;
      if (memberid != null) {
        mem = DatabaseQuery.getMemberById(db, memberid);
        if (mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
      }

      access = (perm.getEditXLinks() || xl.getAuthorOnly()) &&
                   ((mem != null && mem.equals(xl.getMember())) ||
                   (perm.getExternalUserId() != null && perm.getExternalUserId().equals(xl.getExternalUserId())));

    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(EditXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }

}
