package com.obvavik.base.security;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.Cookies;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication of members: passwords, session login and logout, remember-me cookies,
 * and the security services configured in the global settings.
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Session attribute holding the id of the logged-in member. */
  private static final String MEMBER_ID = "ps-memberid";

  /** Session attribute holding the username of the logged-in member. */
  private static final String USERNAME = "ps-username";

  /** Session attribute set to "true" when the member shows archived groups. */
  private static final String ARCHIVED_GROUPS = "ps-archived-groups";

  /** Cookie holding the remember-me token. */
  private static final String REMEMBER_ME_COOKIE = "ps-remember-me";

  private SecurityUtils() {}

  /**
   * The member logged in by a remember-me cookie and the token the cookie held.
   */
  public static final class RememberMe {

    /** The member the cookie belongs to. */
    public final Member member;

    /** The used token, which the caller deletes once the member is logged in. */
    public final PersistentToken token;

    private RememberMe(Member member, PersistentToken token) {
      this.member = member;
      this.token = token;
    }
  }

  /**
   * @param session The HTTP session.
   * @return The id of the member logged in this session or <code>null</code>.
   */
  public static @Nullable Long getSessionMemberId(HttpSession session) {
    Object id = session.getAttribute(MEMBER_ID);
    return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null;
  }

  /**
   * @param req The HTTP request.
   * @return The username of the member making the request or <code>null</code>.
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    Object username = req.getAttribute(USERNAME);
    HttpSession session = req.getSession(false);
    if (username == null && session != null) username = session.getAttribute(USERNAME);
    return username != null ? username.toString() : null;
  }

  /**
   * @param session The HTTP session.
   * @return <code>true</code> if the member chose to show archived groups.
   */
  public static boolean getArchivedGroups(HttpSession session) {
    return "true".equals(String.valueOf(session.getAttribute(ARCHIVED_GROUPS)));
  }

  /**
   * @param req The HTTP request.
   * @return The IP address of the client.
   */
  public static String getRemoteIP(HttpServletRequest req) {
    String ip = req.getRemoteAddr();
    return ip != null ? ip : "";
  }

  /**
   * @param req The HTTP request.
   * @return The User-Agent header of the request or an empty string.
   */
  public static String getUserAgent(HttpServletRequest req) {
    String agent = req.getHeader("User-Agent");
    return agent != null ? agent : "";
  }

  /**
   * Checks a username and password, counting failures towards the account lockout.
   *
   * @param db          The database.
   * @param credentials The username and the password.
   * @param ip          The IP address of the client.
   * @return <code>true</code> if the password is the member's password.
   * @throws LockedAccountException If the username is locked.
   * @throws QueryFailedException If the member could not be loaded.
   */
  public static boolean checkPassword(Database db, String[] credentials, String ip)
      throws LockedAccountException, QueryFailedException {
    String username = credentials[0];
    if (AccountLockout.isLoginLocked(username)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Login refused for locked username {} from {}", username, ip);
      throw new LockedAccountException(username);
    }
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    String stored = member != null ? member.getPassword() : null;
    boolean valid = false;
    if (stored != null && !stored.isEmpty()) {
      try {
        valid = PasswordFormat.forStored(stored).check(credentials[1], stored);
      } catch (PasswordFormatException | IllegalArgumentException | IndexOutOfBoundsException ex) {
        LOGGER.error("Invalid stored password for username {}: {}", username, ex.getMessage());
      }
    }
    if (valid) {
      AccountLockout.unlockLogin(username);
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Successful login for username {} from {}", username, ip);
    } else {
      AccountLockout.badLogin(username);
    }
    return valid;
  }

  /**
   * Logs the member in a new HTTP session, replacing the current one.
   *
   * @param db       The database.
   * @param username The username of the member.
   * @param req      The HTTP request.
   * @throws QueryFailedException If the member could not be loaded.
   */
  public static void login(Database db, String username, HttpServletRequest req) throws QueryFailedException {
    Member member = DatabaseQuery.getMemberByUsername(db, username);
    if (member == null) {
      LOGGER.warn("Unable to log in unknown username {}", username);
      return;
    }
    HttpSession current = req.getSession(false);
    if (current != null) current.invalidate();
    HttpSession session = req.getSession(true);
    session.setAttribute(MEMBER_ID, member.getId());
    session.setAttribute(USERNAME, member.getUsername());
    SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Logged in username {}", username);
  }

  /**
   * Logs the member out: ends the HTTP session and drops the remember-me token and cookie.
   *
   * @param db  The database.
   * @param req The HTTP request.
   * @param res The HTTP response, if any.
   * @throws DatabaseException If the remember-me token could not be deleted.
   */
  public static void logout(Database db, HttpServletRequest req, @Nullable HttpServletResponse res) throws DatabaseException {
    String value = Cookies.getCookieValue(req, REMEMBER_ME_COOKIE);
    if (value != null) {
      PersistentToken token = findRememberMeToken(db, value);
      if (token != null) token.delete(db);
      if (res != null) Cookies.removeCookie(res, REMEMBER_ME_COOKIE);
    }
    HttpSession session = req.getSession(false);
    if (session != null) {
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Logged out username {}", session.getAttribute(USERNAME));
      session.invalidate();
    }
  }

  /**
   * Checks the remember-me cookie; when valid, sets a cookie with a new token.
   *
   * @param db  The database.
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @return The member and the used token, or <code>null</code> if there is no valid cookie.
   * @throws DatabaseException If the token could not be loaded or issued.
   */
  public static @Nullable RememberMe checkRememberMeCookie(Database db, HttpServletRequest req, HttpServletResponse res)
      throws DatabaseException {
    String value = Cookies.getCookieValue(req, REMEMBER_ME_COOKIE);
    if (value == null || value.isEmpty()) return null;
    PersistentToken token = findRememberMeToken(db, value);
    Member member = token != null && !token.hasExpired() ? token.getMember() : null;
    if (token == null || member == null || !MemberRule.isMemberActivated(member) || MemberRule.isMemberDisabled(member)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Invalid remember-me cookie");
      if (token != null) token.delete(db);
      Cookies.removeCookie(res, REMEMBER_ME_COOKIE);
      return null;
    }
    String next = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.remember_me, getUserAgent(req),
        OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.REMEMBER_ME))
        .getActualToken();
    if (next != null) Cookies.setCookie(res, REMEMBER_ME_COOKIE, next);
    return new RememberMe(member, token);
  }

  /**
   * Sends the authentication challenge for a resource that requires a logged-in member.
   *
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws ServletException If the response could not be sent.
   * @throws IOException If the response could not be written.
   */
  public static void resource(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    LOGGER.debug("Authentication required for {}", req.getRequestURI());
    res.addHeader("WWW-Authenticate", "Bearer realm=\"ObvaVik\"");
    res.addHeader("WWW-Authenticate", "Basic realm=\"ObvaVik\", charset=\"UTF-8\"");
    res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
  }

  /**
   * @return The external identity providers configured in the global settings.
   */
  public static IdentityConfig getIdentityConfig() {
    return IdentityConfig.fromSettings();
  }

  /**
   * @return The ClamAV client at the global settings <code>malwareHost</code> and
   *         <code>malwarePort</code>, or <code>null</code> if no host is set.
   */
  public static @Nullable MalwareScanner getMalwareClient() {
    String host = GlobalSettings.getString("malwareHost", "").trim();
    if (host.isEmpty()) return null;
    return new ClamAVClient(host, GlobalSettings.getInt("malwarePort", ClamAVClient.DEFAULT_PORT));
  }

  private static @Nullable PersistentToken findRememberMeToken(Database db, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    for (PersistentToken token : db.rows(PersistentToken.class)) {
      String actual = token.getActualToken();
      if (PersistentToken.Purpose.remember_me.name().equals(token.getScope()) && actual != null
          && MessageDigest.isEqual(bytes, actual.getBytes(StandardCharsets.UTF_8))) return token;
    }
    return null;
  }
}
