package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * A PermissionCheck object that provides a permission check for viewing an XLink of a URI.
 * <ul>
 * <li>The client must be logged in, display group or accepted link, or be able to edit all XLinks.</li>
 * <li>The client can only view 'authordeleted' links made by themselves.</li>
 * </ul>
 */
public final class ViewXLinkCheck extends PermissionCheck {

  /**
   * The XLink object specifying permission to view, whose Group and Member details are included in the permission request.
   */
  public ViewXLinkCheck(XLink xl) {
    this.xl = xl;
  }

  /**
   * The URI and XLink object specifying permission to view, whose Group and Member details are included in the permission request.
   */
  public ViewXLinkCheck(URI uri, XLink xl) {
    this.uri = uri;
    this.xl = xl;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    for (Iterator<GroupForXLink> gfxi = this.xl.getGroupsForXLink(); gfxi.hasNext();) {
      GroupForXLink gfx = gfxi.next();
      Group grp = gfx.getGroup();
      // Null flags count as having no flags.
      boolean groupValid = (grp.getFlags() != null && grp.getFlags().contains("p")) || perm.getDisplayGroups().contains(grp.getName());
      // An authordeleted link is never granted here; otherwise any one group that is "p"-flagged
      // or displayed, with the link accepted or the user able to edit all links, grants access.
      if (!this.xl.getAuthorOnly() && groupValid && (this.xl.getAccepted() || perm.getEditAllXLinks()))
        return true;
    }

    // If a link is or was authordeleted, then it cannot be viewed by anyone except the relevant author.
    if (this.xl.getAuthorOnly()) {
      // Without a member, only the external author may view it
      if (this.xl.getMember() == null) return perm.getExternalUserId() != null && perm.getExternalUserId().equals(this.xl.getExternalUserId());
      try {
        Long memberid = perm.getMemberId();
        Member mem = null;
        if (memberid != null) {
          mem = DatabaseQuery.getMemberById(db, memberid);
          // A member ID with no stored member counts as an error: it is logged and access is
          // denied.
          if (mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
        }

        // Members compare by reference, so only the same Member instance as the link's member
        // matches.
        return (mem != null && this.xl.getMember() == mem) ||
                   (perm.getExternalUserId() != null && perm.getExternalUserId().equals(this.xl.getExternalUserId()));

      } catch (DatabaseException ex) {
        LoggerFactory.getLogger(ViewXLinkCheck.class).error("Unable to perform check", ex);
      }

    }
    return false;
  }

}
