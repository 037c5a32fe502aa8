package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

/**
 * Permission check - whether delete xlink permission is granted for supplied xlink and current user.
 * @see PermissionCheck
 */
public final class DeleteXLinkCheck extends PermissionCheck {

  /**
   * Create check for access to delete xlink.
   * @param uri   target uri of xlink
   * @param xl    xlink to check
   */
  public DeleteXLinkCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  /** Simple check for delete xlink.
   */
  @SuppressWarnings("null")
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    boolean access = false;
    // must load member object to compare
    try {
      Long memberid = perm.getMemberId();
      Member mem = null;
      if (memberid != null) {
        mem = DatabaseQuery.getMemberById(db, memberid); 
        if (mem == null) throw new DatabaseException("Member not found with ID: "+memberid);
      }
      access = perm.getMemberId() != null && 
              (perm.getDeleteAllXLinks() || 
              (perm.getDeleteXLinks() && 
                (mem != null && xl.getMember() == mem || 
                 perm.getExternalUserId() != null && perm.getExternalUserId().equals(xl.getExternalUserId())
                )));
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(DeleteXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }
}
