package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.Collection;

import org.slf4j.LoggerFactory;

/**
 * A PermissionCheck object that provides a permission check for viewing the groups of a Member.
 * It requires administrative privileges or affinity with the Member
 * (i.e. is a Manager of a Group of which the Member is a member).
 * <ul>
 * <li>The user must be the same as the reference Member.</li>
 * <li>The user must have the system-level administrative permission of either
 *  administer system or manage accounts.</li>
 * <li>The user must manage any of the groups of the Member.</li>
 * </ul>
 */
public final class ViewMemberGroupsCheck extends PermissionCheck {

  /** 
   * We need to know the member being checked, 
   * in order to ensure that the memberID is a match or that of a group manager.
   */
  private final Member _member;

  /**
   * This object represents its specific requirement on the Member supplied.
   * @param member The idref from the request.
   */
  public ViewMemberGroupsCheck(Member member) {
    this._member = member;
  }

  /**
   * The report of checking permission.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Let the member itself run this check
    boolean samemember = perm.getMemberId() != null && this._member != null && perm.getMemberId().equals(this._member.getId());
    if (samemember || perm.getAdminSystem() || perm.getManageAccount()) {
      return true;
    }

    // Otherwise, for the particular groups that the viewer is managing,
    // we have to know whether the Member belongs to those Groups.
    // So the viewer must be an admin or manager of a Group
    // in any Group for which the Member is a member.
    Collection<String> mgroupnames = MemberRule.getManagerGroupnames(perm.getUserDetails());

    for (String groupname : mgroupnames) {
      Group gp;
      try {
        gp = DatabaseQuery.getGroupByName(db, groupname);
      } catch (QueryFailedException ex) {
        LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
        return false;
      }
      if (gp != null && this._member != null) {
        MemberForGroup mfg = null;
        try {
          mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gp.getId(), this._member.getId());
        } catch (QueryFailedException ex) {
          LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
          return false;
        }
        if (mfg != null && MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL) {
          return true;
        }
      }
    }
    return false;
  }

}
