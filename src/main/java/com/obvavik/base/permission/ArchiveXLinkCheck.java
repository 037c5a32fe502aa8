package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

/**
 * Permission check - whether archive xlink permission is granted for supplied xlink and current user.
 * @see PermissionCheck
 */
public final class ArchiveXLinkCheck extends PermissionCheck {
  /**
   * Create check for access to archive xlink.
   * @param group group to check
   * @param u     target uri of xlink
   * @param xl    xlink to check
   */
  public ArchiveXLinkCheck(Group group, URI u, XLink xl) {
    grp = group;
    uri = u;
    this.xl = xl;
  }

  /**
   * Create check for access to archive xlink.
   * @param u     target uri of xlink
   * @param xl    xlink to check
   */
  public ArchiveXLinkCheck(URI u, XLink xl) {
    uri = u;
    this.xl = xl;
  }

  /** Simple check for archive xlink.
   */
  @SuppressWarnings("null")
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (perm.getArchiveAllXLinks()) return true;
    boolean access = false;
    // allow draft documentation xlinks to be archived by their owner
    // must load member object to compare
    try {
      Long memberid = perm.getMemberId();
      Member mem = null;
      if (memberid != null) {
        mem = DatabaseQuery.getMemberById(db, memberid); 
        if (mem == null) throw new DatabaseException("Member not found with ID: "+memberid);
      }
      access = (perm.getArchiveXLinks() || 
                 xl.getAuthorOnly() ||
                 ("Documentation-Draft".equals(xl.getStatus()) && xl.getContentRole().startsWith("Documentation")))
        && (mem != null && xl.getMember() == mem || 
            perm.getExternalUserId() != null && perm.getExternalUserId().equals(xl.getExternalUserId())
            ); 
      
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(ArchiveXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }
}
