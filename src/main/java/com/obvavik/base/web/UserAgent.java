package com.obvavik.base.web;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The browser, device and platform found in a <code>User-Agent</code> header.
 *
 * <p>Unknown values are <code>"unknown"</code> (names and types) or empty (versions).
 */
public final class UserAgent {

  private static final String UNKNOWN = "unknown";

  /** Name, type and pattern of known agents, most specific first; group 1 is the version. */
  private static final String[][] AGENTS = {
      {"Edge", "browser", "Edg(?:e|A|iOS)?/(\\d+)"},
      {"Opera", "browser", "(?:OPR|Opera)/(\\d+)"},
      {"Samsung Internet", "browser", "SamsungBrowser/(\\d+)"},
      {"Firefox", "browser", "(?:Firefox|FxiOS)/(\\d+)"},
      {"Chrome", "browser", "(?:Chrome|CriOS)/(\\d+)"},
      {"Internet Explorer", "browser", "(?:MSIE |Trident/.*rv:)(\\d+)"},
      {"Safari", "browser", "Version/(\\d+).*Safari"},
      {"curl", "library", "curl/(\\d+)"},
      {"Wget", "library", "Wget/(\\d+)"},
      {"Python", "library", "python[\\w-]*/(\\d+)"},
      {"Java", "library", "(?:Java|Apache-HttpClient|okhttp)/(\\d+)"},
      {"Postman", "library", "PostmanRuntime/(\\d+)"}};

  private static final Pattern[] AGENT_PATTERNS = Arrays.stream(AGENTS)
      .map(a -> Pattern.compile(a[2], Pattern.CASE_INSENSITIVE)).toArray(Pattern[]::new);

  private static final Pattern ROBOT = Pattern.compile("([\\w-]*(?:bot|crawler|spider|slurp))\\b(?:/(\\d+))?",
      Pattern.CASE_INSENSITIVE);

  /** Name and pattern of known platforms; group 1 is the version. */
  private static final String[][] PLATFORMS = {
      {"Windows", "Windows NT (\\d+\\.\\d+)"},
      {"iOS", "(?:iPhone|iPad|iPod).*? OS (\\d+(?:_\\d+)?)"},
      {"Android", "Android ?(\\d+(?:\\.\\d+)?)?"},
      {"Chrome OS", "CrOS \\S+ (\\d+)"},
      {"Mac OS", "Mac OS X ?(\\d+(?:[_.]\\d+)?)?"},
      {"Linux", "Linux()"}};

  private static final Pattern[] PLATFORM_PATTERNS = Arrays.stream(PLATFORMS)
      .map(p -> Pattern.compile(p[1])).toArray(Pattern[]::new);

  private String browser = UNKNOWN;

  private String browserType = UNKNOWN;

  private String browserVersion = "";

  private String deviceType = UNKNOWN;

  private String platform = UNKNOWN;

  private String platformVersion = "";

  private UserAgent() {}

  /**
   * @param header the value of the <code>User-Agent</code> header, may be <code>null</code>
   * @return the user agent found in the header
   */
  public static UserAgent fromString(@Nullable String header) {
    UserAgent ua = new UserAgent();
    if (header == null || header.isBlank()) return ua;
    Matcher robot = ROBOT.matcher(header);
    if (robot.find()) {
      ua.browser = robot.group(1);
      ua.browserType = "robot";
      ua.browserVersion = robot.group(2) != null ? robot.group(2) : "";
    } else {
      for (int i = 0; i < AGENTS.length; i++) {
        Matcher m = AGENT_PATTERNS[i].matcher(header);
        if (m.find()) {
          ua.browser = AGENTS[i][0];
          ua.browserType = AGENTS[i][1];
          ua.browserVersion = m.group(1);
          break;
        }
      }
    }
    for (int i = 0; i < PLATFORMS.length; i++) {
      Matcher m = PLATFORM_PATTERNS[i].matcher(header);
      if (m.find()) {
        ua.platform = PLATFORMS[i][0];
        ua.platformVersion = m.group(1) == null ? "" : m.group(1).replace('_', '.');
        break;
      }
    }
    if (header.contains("iPad") || header.contains("Tablet") || ("Android".equals(ua.platform) && !header.contains("Mobile"))) {
      ua.deviceType = "tablet";
    } else if (header.contains("Mobi") || header.contains("iPhone") || header.contains("iPod")) {
      ua.deviceType = "mobile";
    } else if (!UNKNOWN.equals(ua.platform) && !"robot".equals(ua.browserType)) {
      ua.deviceType = "computer";
    }
    return ua;
  }

  /**
   * @return the name of the browser (or robot, or library), e.g. "Firefox"
   */
  public String getBrowser() {
    return this.browser;
  }

  /**
   * @return "browser", "robot", "library" or "unknown"
   */
  public String getBrowserType() {
    return this.browserType;
  }

  /**
   * @return the major version of the browser, e.g. "126", empty if unknown
   */
  public String getBrowserMajorVersion() {
    return this.browserVersion;
  }

  /**
   * @return "computer", "mobile", "tablet" or "unknown"
   */
  public String getDeviceType() {
    return this.deviceType;
  }

  /**
   * @return the name of the platform, e.g. "Windows", "Android", "iOS"
   */
  public String getPlatform() {
    return this.platform;
  }

  /**
   * @return the version of the platform, e.g. "10.0" or "17.4", empty if unknown
   */
  public String getPlatformVersion() {
    return this.platformVersion;
  }

}
