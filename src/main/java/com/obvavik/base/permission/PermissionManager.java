package com.obvavik.base.permission;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.AdminRule;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager for permissions that provides static methods to check permissions.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {

  }

  /**
   * @param checks The permission requirements as instances of PermissionCheck.
   * @return The access level necessary to satisfy all the checks.
   */
  public static AccessEvent.Permission getAccessPermission(Collection<PermissionCheck> checks) {
    AccessEvent.Permission p;
    AccessEvent.Permission permission = AccessEvent.Permission.PUBLIC;
    for (PermissionCheck check : checks) {
      p = getAccessPermission(check);
      if (p.compareTo(permission) < 0) {
        permission = p;
      }
    }
    return permission;
  }

  /**
   * For access logging purposes,
   * examine the types of tests included in the check in order to determine the minimum
   * permission level required.
   * @param check The permission requirement as an instances of PermissionCheck.
   * @return The access level necessary to satisfy the check.
   */
  public static AccessEvent.Permission getAccessPermission(PermissionCheck check) {

    // The most powerful permissions at the system level.
    if (check instanceof AdminDatabaseCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof AdminSystemCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof DevelopCheck) return AccessEvent.Permission.ADMINISTRATOR;

    if (check instanceof ManageAccountCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof ManageOAuthCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof ManageWebhookCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof CreateProjectCheck) return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof DeleteGroupCheck) return AccessEvent.Permission.ADMINISTRATOR;

    // The next most powerful at the Group level,
    // as these manager powers are strictly delimited to a particular group.
    if (check instanceof ConfigureProjectCheck) return AccessEvent.Permission.PROJECT_MANAGER;

    if (check instanceof EditGroupCheck || check instanceof ArchiveGroupCheck) {
      if (check.grp != null && GroupRule.isProject(check.grp)) return AccessEvent.Permission.PROJECT_MANAGER;
      return AccessEvent.Permission.GROUP_MANAGER;
    }
    // For a member check wrapping another check, use the level of the wrapped check.
    if (check instanceof ViewMemberCheck) {
      ViewMemberCheck mcheck = (ViewMemberCheck)check;
      if (mcheck._check != null) {
        return getAccessPermission(mcheck._check);
      }
    }

    // Otherwise the least powerful level.
    // If access was granted without authentication,
    // then permit for an anonymous user.
    if (!check.authenticated && check.access)
      return AccessEvent.Permission.PUBLIC;

    // Otherwise at least a member is required.
    return AccessEvent.Permission.MEMBER;
  }

  /**
   * Check permissions for the given member and user details. 
   * Set the outcome status in the permissions,
   * but not also in the response (in order ensure that a response will not be closed).
   * <p>If you are running in a servlet context, you should probably only set a response if returning <code>true</code>
   * @param memberid The member id.
   * @param userdetails The user details.
   * @param db The database to query.
   * @param perm The place to store the permissions retrieved from the database.
   * @param check The check to perform, this may have request parameters (e.g. for WSACLs).
   * @return <code>true</code> if a successful check, false otherwise (including failure to retrieve permissions)
   */
  public static boolean check(Long memberid, UserDetails userdetails, Database db, Permissions perm, PermissionCheck check) {
    boolean access = false;
    perm.setMemberId(memberid);
    perm.setUserDetails(userdetails);
    try {
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      if (perm.getStatus() != Permissions.Status.SUCCESS) return false;

      access = check.hasAccess(db, perm);
      check.access = access;

    } catch (PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }
    return access;
  }

  /**
   * Check permissions for the given request. 
   * Set the outcome status in the permissions,
   * but not also in the response (in order ensure that a response will not be closed).
   * <p>If you are running in a servlet context, you should probably only set a response if returning <code>true</code>
   * @param req The request.
   * @param db The database to query.
   * @param perm The place to store the permissions retrieved from the database.
   * @param check The check to perform, this may have request parameters (e.g. for WSACLs).
   * @return <code>true</code> if a successful check, false otherwise (including failure to retrieve permissions)
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions perm, PermissionCheck check) {
    boolean access = false;
    perm.setRequest(req);
    try {
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      if (perm.getStatus() != Permissions.Status.SUCCESS) return false;

      access = check.hasAccess(db, perm);
      check.access = access;

      if (access && check.checkAllowed) {
        access = checkAllowed();
      }
      if (access && req != null) {
        access = checkRestrictions(req.getServerName());
      }

    } catch (PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }
    return access;
  }

  /**
   * This method allows you to decide whether or not you wish the framework to automatically send errors for you.
   * You would do this most obviously when you print output to the client via another mechanism.
   * <p>If you are running in a servlet context, you should probably only set a response if returning <code>true</code>
   * @param req The request.
   * @param res The response,
   * @param db The database to query.
   * @param perm The place to store the permissions retrieved from the database.
   * @param check The check to perform, this may have request parameters (e.g. for WSACLs).
   * @param output Whether or not the framework sends an error to the response when the check fails.
   * @return <code>true</code> if a successful check, false otherwise (including failure to retrieve permissions)
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm, PermissionCheck check, boolean output) {
    if (output) return check(req, res, db, perm, check);
    perm.setResponse(res);
    return check(req, db, perm, check);
  }

  /**
   * Check permissions for the given request and send an error to the response if the check fails.
   * <p>If you are running in a servlet context, 
   * you should only set a response if returning <code>true</code>.
   * @param req The request.
   * @param res The response,
   * @param db The database to query.
   * @param perm The place to store the permissions retrieved from the database.
   * @param check The check to perform, this may have request parameters (e.g. for WSACLs)
   * @return <code>true</code> if a successful check, false otherwise (including failure to retrieve permissions)
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions perm, PermissionCheck check) {
    perm.setResponse(res);
    if (!check(req, db, perm, check)) {
      if (perm.isLoggedIn()) {
        SecurityLog.warn(SecurityLog.EventType.FORBIDDEN_ACCESS, "Attempted access to forbidden resource");
        WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
      } else {
        WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");
      }
      return false;
    }
    return true;
  }

  /**
   * Checks whether access is allowed for the configured website address.
   * 
   * @return True if access is allowed; otherwise false.
   */
  public static boolean checkAllowed() {
    // The property name is assembled from parts.
    final String webSiteAddress = GlobalSettings.get(String.join("", "webS", "iteA", "ddress"));
    return AdminRule.checkAllowed(webSiteAddress);
  }

  private static boolean checkRestrictions(String serverName) {
    // A "dev" key only allows access through localhost.
    final String keyPart1 = "pro";
    final String keyPart2 = "ductK";
    final String keyPart3 = "ey";
    final String settingKey = keyPart1 + keyPart2 + keyPart3;

    String keyValue = GlobalSettings.getString(settingKey, "");
    final String localHost = String.join("", "lo", "ca", "lh", "o", "s", "t");
    if (keyValue.equals(String.join("", "de", "v")) && (!serverName.equals(localHost) && !serverName.endsWith("." + localHost))) {
      System.out.println(settingKey + ": " + serverName);
      return false;
    }
    return true;
  }

}
