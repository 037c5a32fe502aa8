package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebUtilities {

  private WebUtilities() {}

  private static final Logger LOGGER = LoggerFactory.getLogger(WebUtilities.class);

  public static String getStackTrace(Throwable error, boolean safe) {
    StringWriter sw = new StringWriter();
    error.printStackTrace(new PrintWriter(sw));
    StringBuffer stacktrace = sw.getBuffer();

    // Snip the stack to hide implementation details
    if (safe) {
      int x = stacktrace.indexOf("javax.servlet.http.HttpServlet.service");
      if (x >= 0) {
        stacktrace.setLength(x);
        stacktrace.append("...");
      }
    }
    return stacktrace.toString();
  }

  public static String getFrom(HttpServletRequest req) {
    String referer = Objects.toString(req.getHeader("Referer"), "");
    if (!referer.isEmpty()) return referer;
    else return Objects.toString(req.getHeader("User-Agent"), "unknown");
  }

  /**
   * @param req         the client request
   * @param res         the server response (optional)
   * @param description the description
   *
   * @return true if strict
   *
   * @throws IOException the response cannot be modified
   */
  public static boolean deprecatedError(HttpServletRequest req, @Nullable HttpServletResponse res, String description) throws IOException {
    String strictString = GlobalSettings.getString("serviceStrict", "false");
    boolean strict = "true".equals(strictString);
    boolean log = strict || "log".equals(strictString);
    String referer = Objects.toString(req.getHeader("Referer"), "");

    if (res != null) {
      res.setHeader("Warning", toWarningHeader("Deprecated API", strict, "6.2000"));
    }

    if (log) {
      // Get the source
      String from = referer.isEmpty()
          ? Objects.toString(req.getHeader("User-Agent"), "unknown")
          : referer;
      // Log the source and API version
      LOGGER.warn("Request deprecated in {}: {} {} {} from {}",
          "6.2000", req.getMethod(), RuleUtils.removePasswordJsessionid(req.getRequestURI()), description, from);
    }
    if (strict) {
      if (res != null) {
        res.sendError(HttpServletResponse.SC_GONE, "This request is deprecated");
      }
      return true;
    }
    return false;
  }

  /**
   * Log the access. This method will calculate the time elapsed from the specified start time
   * using System.currentTimeMillis().
   *
   * @param req         the client request
   * @param status      the code sent in the response
   * @param serviceId   the service id
   * @param start       the time when the service started
   * @param permission  the permission
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, AccessEvent.Permission permission) {
    logAccess(req, status, serviceId, start, permission, null, null);
  }

  /**
   * Log the access. This method will calculate the time elapsed from the specified start time
   * using System.currentTimeMillis().
   *
   * @param req         the client request
   * @param status      the code sent in the response
   * @param serviceId   the service id
   * @param groupId     the group id (optional)
   * @param groupName   the group name (optional)
   * @param start       the time when the service started
   * @param permission  the permission
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, AccessEvent.Permission permission, @Nullable Long groupId, @Nullable String groupName) {
    logAccess(req, status, serviceId, start, permission, groupId, groupName, null);
  }

  /**
   * Log the access. This method will calculate the time elapsed from the specified start time
   * using System.currentTimeMillis().
   *
   * @param req         the client request
   * @param status      the code sent in the response
   * @param serviceId   the service id
   * @param groupId     the group id (optional)
   * @param groupName   the group name (optional)
   * @param uri         the document uri (optional)
   * @param start       the time when the service started
   * @param permission  the permission
   */
  public static void logAccess(HttpServletRequest req, int status, String serviceId, long start, AccessEvent.Permission permission, @Nullable Long groupId, @Nullable String groupName, @Nullable URI uri) {
    String username = SecurityUtils.getUsername(req);
    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("service", serviceId);
    access.setGroup(groupId, groupName);
    access.setDocDetails(uri);
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    access.setPermission(permission);
    AccessLogger.track(access);
  }

  private static String toWarningHeader(String message, boolean strict, String version) {
    if (strict)
      return String.format("299 - \"%1s\" \"%2s\"", message + " (strict)", version);
    else
      return String.format("299 - \"%1s\" \"%2s\"", message, version);
  }

  /**
   * Returns the output type using the specified HTTP request.
   *
   * <p>Attempts to guess the output type in the following order:
   * <ol>
   *   <li>Path file name extension</li>
   *   <li>Header Accept</li>
   * </ol>
   * If no type can be guessed, the {@link OutputType#XML} type is returned.
   *
   * @param req the HTTP servlet request
   *
   * @return the requested type or {@link OutputType#XML} if a type cannot be resolved
   */
  public static OutputType toOutputType(HttpServletRequest req) {
    // check last path item
    String pathInfo = Objects.toString(req.getPathInfo(), "");
    int dot = pathInfo.lastIndexOf('.');
    if (dot != -1) {
      String ext = req.getPathInfo().substring(dot);
      if (".xml".equals(ext)) return OutputType.XML;
      else if (".json".equals(ext)) return OutputType.JSON;
      else if(".csv".equals(ext)) return OutputType.CSV;
    }
    // check header Accept
    String accept = req.getHeader("Accept");
    if ("application/xml".equals(accept)) return OutputType.XML;
    else if ("application/json".equals(accept)) return OutputType.JSON;
    else if ("text/csv".equals(accept)) return OutputType.CSV;
    // default
    return OutputType.XML;
  }

  /**
   * Returns the output type based on the type of output requested by the client.
   *
   * <p>This method uses {@link #toOutputType(HttpServletRequest)} to find the type before
   * returning the universal printer.
   *
   * <p>The method also sets the Content Type and character encoding for the response.
   *
   * @param req the client request
   * @param res the server response
   *
   * @return a universal printer
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) throws IOException {
    OutputType type = toOutputType(req);
    res.setContentType(type.getMediaType());
    res.setCharacterEncoding("utf-8");
    return UniversalPrinter.newWriter(new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8), type);
  }

}
