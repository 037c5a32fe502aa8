package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.Member;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Security related logs.
 *
 * <p>Methods in this class are intended to be used for security related events, like
 * authentication, password changes, etc.
 *
 */
public final class SecurityLog {

  /**
   * This logger contains specific security markers.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("OBVAVIK.Security");

  public static enum EventType {

    AUTHENTICATION,
    ACCOUNT_CHANGE,
    CSRF,
    DELETION,
    EMAIL_CHANGE,
    FORBIDDEN_ACCESS,
    USERNAME_CHANGE,
    PASSWORD_CHANGE,
    CONFIGURATION_CHANGE,
    OTHER;

    private final String id;
    private final Marker marker;

    private EventType() {
      this.id = name().toLowerCase().replace('_', '-');
      this.marker = MarkerFactory.getMarker(this.id);
    }

    /**
     * @return The unique ID for this event type
     */
    public String id() {
      return this.id;
    }

    /**
     * @return The marker for this event.
     */
    public Marker marker() {
      return this.marker;
    }

    /**
     * Returns an event from the ID
     *
     * @param id The unique ID
     *
     * @return The event type matching the ID, <code>OTHER</code> if there is no event for this ID
     */
    public static EventType fromId(String id) {
      for (EventType type : EventType.values()) {
        if (type.id.equals(id)) return type;
      }
      return EventType.OTHER;
    }

  }

  private SecurityLog() {
    // non instantiable
  }

  /**
   * Returns the folder for the security logs. It might not exist.
   *
   * @return The folder used to store the security logs.
   */
  public static File getFolder() {
    File logs = Location.getFolder();
    return new File(logs, "security");
  }

  /**
   * Returns the list of existing security log files for the given date.
   *
   * @param date The date of the logs.
   *
   * @return a list of files that exists for the specified date.
   */
  public static List<File> getFiles(Date date) {
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".log");
    File[] logFiles = getFolder().listFiles(filter);
    if (logFiles == null) throw new IllegalArgumentException("Unable to list files in security log directory!");
    List<File> files = Arrays.asList(logFiles);
    Collections.sort(files);
    return files;
  }

  /**
   * Sets the MDC for this request.
   *
   * @param req The HTTP request.
   */
  public static void setup(HttpServletRequest req) {
    MDC.put("path", req.getRequestURI());
    MDC.put("method", req.getMethod());
    MDC.put("ip", SecurityUtils.getRemoteIP(req));
    MDC.put("useragent", SecurityUtils.getUserAgent(req));
    HttpSession session = req.getSession(false);
    if (session != null) {
      Object memberId = session.getAttribute("ps-memberid");
      Object username = session.getAttribute("ps-username");
      if (memberId != null && username != null) {
        setUserMDC(memberId.toString(), username.toString());
      } else {
        resetUserMDC();
      }
    } else {
      resetUserMDC();
    }
  }

  /**
   * Sets the MDC for a specific user.
   *
   * @param member The user.
   */
  public static void setupUser(Member member) {
    setUserMDC(member.getId().toString(), member.getUsername());
  }

  private static void setUserMDC(String memberId, String username) {
    MDC.put("memberid", memberId);
    MDC.put("username", username);
  }

  private static void resetUserMDC() {
    MDC.remove("memberid");
    MDC.remove("username");
  }

  public static void error(EventType type, String message) {
    LOGGER.error(toMarker(type), message);
  }

  public static void error(EventType type, String message, @Nullable Object ... args) {
    LOGGER.error(toMarker(type), message, args);
  }

  public static void warn(EventType type, String message) {
    LOGGER.warn(toMarker(type), message);
  }

  public static void warn(EventType type, String message, @Nullable Object ... args) {
    LOGGER.warn(toMarker(type), message, args);
  }

  public static void info(EventType type, String message) {
    LOGGER.info(toMarker(type), message);
  }

  public static void info(EventType type, String message, @Nullable Object ... args) {
    LOGGER.info(toMarker(type), message, args);
  }

  public static void debug(EventType type, String message) {
    LOGGER.debug(toMarker(type), message);
  }

  public static void debug(EventType type, String message, @Nullable Object ... args) {
    LOGGER.debug(toMarker(type), message, args);
  }

  private static Marker toMarker(EventType type) {
    return type.marker();
  }

}
