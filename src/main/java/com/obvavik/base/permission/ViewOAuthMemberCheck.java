package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

/**
 * A PermissionCheck object that provides a permission check for viewing a OAuthMember.
 */
public final class ViewOAuthMemberCheck extends PermissionCheck {

  /** 
   * We need to know the member being checked, 
   * in order to ensure that the memberID is a match or that of the manager.
   */
  private final Member _member;

  /**
   * This object represents its specific requirement, 
   * simply a check on the Member supplied.
   * The PermissionCheck rules determine whether the MemberID of the check is the same as the Member of the current user,
   * or the current user has manager rights for manage oauth.
   * @param member The idref from the request.
   */
  public ViewOAuthMemberCheck(Member member) {
    this._member = member;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Let the member itself run this check
    boolean samemember = perm.getMemberId() != null && this._member != null && perm.getMemberId().equals(this._member.getId());
    if (samemember ) {
      return true;
    }

    // Otherwise the viewer must be able to manage OAuth.
    return perm.getManageOAuth();
  }

}
