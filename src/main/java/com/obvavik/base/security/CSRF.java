package com.obvavik.base.security;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A utility class with helper methods for protection against CSRF (Cross-site request forgery) attacks.
 *
 */
public final class CSRF {

  /** HTTP error code 419 - used for CSRF token failures */
  public static final int CSRF_HTTP_CODE = 419;

  /** Error message used for CSRF token failures */
  public static final String CSRF_ERROR_MESSAGE = "Missing correct CSRF token";

  /**
   * Modes for enforcing protection against CSRF attacks.
   */
  public enum CSRFMode {

    /** Reject requests failing the CSRF checks */
    ENFORCE,

    /** Allow ObvaVik bridge empty referer/origin fields. */
    PARTIAL,

    /** Do not enforce CSRF protections */
    DISABLE;

    public static CSRFMode fromString(String s) {
      if (s.contains("-")) {
        s = s.substring(0, s.indexOf('-'));
      }
      for (CSRFMode v : values()) {
        if (v.name().toLowerCase().equals(s)) return v;
      }
      return PARTIAL;
    }
  }

  public static final ErrorID FAILED_CSRF = new ErrorID() {
    @Override
    public int id() {
      return 267;
    }

    @Override
    public String message() {
      return CSRF_ERROR_MESSAGE;
    }
  };

  /** The name of the session attribute containing the anti CSRF token */
  private static final String ANTI_CSRF_TOKEN = "anti-csrf-token";

  /**
   * Do not allow calls to constructor.
   */
  private CSRF() {
  }

  /**
   * Generate an Anti-CSRF token and add it to the session attributes
   * and return it
   *
   * @param session the session
   *
   * @return the token
   */
  public static String attachAntiCSRFToken(HttpSession session) {
    // We want to generate a token and put it in the session
    String token = AntiCSRFToken.generateToken(session.getId());
    // For later use
    session.setAttribute(ANTI_CSRF_TOKEN, token);
    return token;
  }

  /**
   * Gets the anti CSRF token from the session, generating one if it is not available
   *
   * @param session the user session
   *
   * @return the anti-CSRF token
   */
  public static @Nullable String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return null;
    String token = (String)session.getAttribute(ANTI_CSRF_TOKEN);
    if (token == null) token = attachAntiCSRFToken(session);
    return token;
  }

  /**
   * Checks if the request contains the correct anti-CSRF token. Note that tokens are not needed if the
   * request has been checked via {@link #validateOriginReferer(HttpServletRequest, Database)}.
   *
   * The check is done based on the CSRF mode setting:
   * <ul>
   *   <li>The anti CSRF token must match the session ID</li>
   *   <li>ObvaVik bridge sometimes has issues with the Referer or Origin headers, but provides
   *       the User-Agent header instead. So if the User-Agent header begins with "Bridge/" and both
   *       headers are missing, accept the request if in partial mode</li>
   *   <li>Otherwise, if the token is missing, invalid or does not match the session ID, fail unless
   *       in DISABLE mode. The issue is logged if the mode ends with "-log".</li>
   * </ul>
   *
   * @param req the request to check
   *
   * @return whether anti CSRF token is correct.
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    String method = req.getMethod();
    HttpSession session = req.getSession(false);

    String m = GlobalSettings.getString("csrfMode", "partial-log");
    boolean log = m.endsWith("-log");
    CSRFMode mode = CSRFMode.fromString(m);
    // If validateOriginReferer() has been called already, we don't need to check the CSRF token: it is valid
    if (req.getAttribute("csrf-origin-referer-valid") == Boolean.TRUE) {
      return true;
    }
    // If there is no session, we don't have to do anything (probably a non-logged in user)
    if (session == null) {
      return true;
    }
    // If the session doesn't contain a member id, we probably don't have a logged in user
    if (SecurityUtils.getSessionMemberId(session) == null) {
      return true;
    }
    // For any requests other than POST, PUT, DELETE or PATCH, do nothing
    if (!("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method) || "PATCH".equals(method))) {
      return true;
    }
    // First check the header - use the Anti-CSRF-Token header, or the anti-csrf-token parameter
    String token = req.getHeader("Anti-CSRF-Token");
    if (token == null) token = req.getParameter("anti-csrf-token");
    // By default, a failed check is only accepted when CSRF protection is disabled
    boolean res = mode == CSRFMode.DISABLE;
    String referer = req.getHeader("Referer");
    String origin = req.getHeader("Origin");
    String userAgent = req.getHeader("User-Agent");
    // Ignore headers with older ObvaVik bridges
    // NB. Newer bridges should always have the 'token'
    if (mode == CSRFMode.PARTIAL && origin == null && referer == null
        && userAgent != null && userAgent.startsWith("Bridge/")) res = true;

    // Setup logging variables
    String cleanUrl = RuleUtils.removePasswordJsessionid(req.getRequestURI());
    String from = !Strings.isEmpty(referer) ? referer : Objects.toString(userAgent, "unknown");

    // If the token is missing, return whether we are allowed to continue
    if (token == null) {
      if (log) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Request missing anti-CSRF token in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    }

    // Parse the token
    String sessionId = session.getId();
    AntiCSRFToken t = AntiCSRFToken.parse(token);
    if (t == null) {
      if (log) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Invalid anti-CSRF token in {} {} from {}", method, cleanUrl, from);
      }
      return res;
    }

    // If the session ID matches, we are good
    if (t.sessionId().equals(sessionId)) {
      return true;
    } else {
      // Check Origin header first
      String fromURL = origin != null ? origin + "/" : referer;

      // Only log if the request does not come from this server
      String hostURL = URLs.asString(Settings.getServerScheme(), Settings.getServerHost(), Settings.getServerPort(), null);
      if (log && (fromURL == null || !fromURL.startsWith(hostURL))) {
        SecurityLog.warn(SecurityLog.EventType.CSRF, "Anti-CSRF token does not match session ID in {} {} from {}", method, cleanUrl, from);
      }
      // The token does not match the session
      return res;
    }
  }

  /**
   * Validates the Origin or Referer header, if any supplied.
   *
   * <p>The header is valid if it is the web site address or a virtual host configured on this server. If
   * both headers are missing, it is valid, otherwise it is invalid. What happens with an invalid header depends on the
   * global setting "csrfMode":
   * <ul>
   *   <li><em>enforce</em> &#8211; always fail the validation.</li>
   *   <li><em>partial</em> (default) &#8211; accept some ObvaVik bridge empty origin checks - otherwise fail the validation.</li>
   *   <li><em>disable</em> &#8211; always ignore the validation.</li>
   * </ul>
   * <p>The setting may be appended with "-log" (eg, "enforce-log"), to output a warning on failure.</p>
   *
   * <p>If the header is valid, then the anti-CSRF token check is not needed.</p>
   *
   * @param req the request to check
   * @param db the local database
   *
   * @return {@code true} if the request is not a POST, PUT, DELETE or PATCH, if no Origin/Referer header was sent,
   *         or if it is the web site address or a virtual host; otherwise whether the mode allows the request
   */
  public static boolean validateOriginReferer(HttpServletRequest req, Database db) {
    String method = req.getMethod();

    String m = GlobalSettings.getString("csrfMode", "partial-log");
    boolean log = m.endsWith("-log");
    CSRFMode mode = CSRFMode.fromString(m);

    // For any requests other than POST, PUT, DELETE or PATCH, do nothing
    if (!("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method) || "PATCH".equals(method))) {
      return true;
    }

    String origin = req.getHeader("Origin");
    String referer = req.getHeader("Referer");

    // If we don't have headers, then we are good
    if (origin == null && referer == null) return true;

    // By default, a failed check is only accepted when CSRF protection is disabled
    boolean res = mode == CSRFMode.DISABLE;
    // Ignore headers with older ObvaVik bridges
    // NB. Newer bridges should always have the 'token'
    if (mode == CSRFMode.PARTIAL && req.getHeader("Origin") == null && req.getHeader("Referer") == null
        && req.getHeader("User-Agent") != null && req.getHeader("User-Agent").startsWith("Bridge/")) res = true;

    URL url;
    try {
      if (origin != null) {
        url = new URL(origin);
      }else {
        url = new URL(referer);
      }
    } catch (MalformedURLException ex) {
      if (log) SecurityLog.error(SecurityLog.EventType.CSRF,"CSRF Origin/Referer header check failed for Origin: {}, Referer: {}", origin, referer);
      return res;
    }

    String urlHost = url.getHost();
    if (GlobalSettings.getString("webSiteAddress", "").equalsIgnoreCase(urlHost)) {
      req.setAttribute("csrf-origin-referer-valid", Boolean.TRUE);
      return true;
    }

    try {
      urlHost = HostRule.resolveAlias(db, urlHost);
      Host host = DatabaseQuery.getHostByName(db, urlHost);
      if (host == null || host.isExternal()) {
        if (log) SecurityLog.warn(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header invalid for {}", urlHost);
        return res;
      }
      req.setAttribute("csrf-origin-referer-valid", Boolean.TRUE);
      return true;
    } catch (QueryFailedException ex) {
      if (log) SecurityLog.error(SecurityLog.EventType.CSRF, "CSRF Origin/Referer header check failed for {}: {}", urlHost, ex.getMessage());
      return res;
    }
  }

}
