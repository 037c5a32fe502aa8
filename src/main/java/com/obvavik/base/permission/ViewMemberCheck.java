package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

/**
 * A PermissionCheck object that provides a permission check for viewing a Member.
 * <ul>
 * <li>The user must be the same as the reference Member, or</li>
 * <li>The user must have the system-level administrative permission of either
 *  administer system or manage accounts.</li>
 * <li>If another check is supplied, it must also pass.</li>
 * </ul>
 */
public final class ViewMemberCheck extends PermissionCheck {

  /** 
   * We need to know the member being checked, 
   * in order to ensure that the memberID of the user is a match.
   */
  private final Member _member;

  private final HttpServletRequest _req;

  /** If not null, then run this check as well. */
  protected final PermissionCheck _check;

  /**
   * This object represents its specific requirement,
   * simply that the current user is the same as the reference Member.
   * @param member The idref from the request.
   */
  public ViewMemberCheck(Member member) {
    this(member, null, null);
  }

  /**
   * This object represents its specific requirement,
   * simply that the current user is the same as the reference Member.
   * @param member The idref from the request.
   * @param check The additional check to run.
   */
  public ViewMemberCheck(Member member, PermissionCheck check) {
    this(member, null, check);
  }

  /**
   * This object represents its specific requirement,
   * simply that the current user is the same as the reference Member.
   * @param member The idref from the request.
   * @param req The request properties that are relevant to the check.
   * @param check The additional check to run.
   */
  public ViewMemberCheck(Member member, HttpServletRequest req, PermissionCheck check) {
    this._req = req;
    this._member = member;
    this._check = check;
    if (this._check != null) {
      this.grp = this._check.grp;
      this.guri = this._check.guri;
      this.uri = this._check.uri;
      this.isFolder = this._check.isFolder;
      this.uriString = this._check.uriString;
      this.xl = this._check.xl;
    }
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Let ANY logged in member run this check with their own Member details.
    boolean samemember = perm.getMemberId() != null && this._member != null && perm.getMemberId().equals(this._member.getId());
    if (samemember || perm.getAdminSystem() || perm.getManageAccount()) {
      if (this._check == null) return true;
      boolean access = this._check.hasAccess(db, perm);
      this._check.access = access;
      this._check.authenticated = perm.isLoggedIn();
      return access;
    } else {
      return false;
    }
  }

}
