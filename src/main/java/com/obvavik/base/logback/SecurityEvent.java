package com.obvavik.base.logback;

import com.obvavik.base.web.UserAgent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A security event.
 *
 */
public final class SecurityEvent implements XMLWritable {

  /**
   * The minimum size of a line
   */
  private static final int MIN_LINE_SIZE = 38;

  /**
   * Matches a single line in the security logs.
   */
  private static final Pattern VALID_LINE = Pattern.compile("(?<datetime>\\S+\\.\\d{3}) (?<level>\\S{4,5}) \\s?(?<method>\\S{3,8}) (?<path>\\S+) (?<ip>\\S+) (?<type>\\S+) (?<member>\\S*):(?<username>\\S+) (?:\"(?<ua>[^\"]+)\")? - (.+)");

  /**
   * The date and time
   */
  private String datetime;

  /**
   * The level of the event: INFO, WARN, or ERROR.
   */
  private String level;

  /**
   * The HTTP method.
   */
  private String method = "GET";

  /**
   * The path requested
   */
  private String path = "/";

  /**
   * The IP address of the requester.
   */
  private String ip = "0.0.0.0";

  /**
   * The event type or category.
   */
  private SecurityLog.EventType eventType = SecurityLog.EventType.OTHER;

  /**
   * The member ID of the user.
   */
  private String member = "";

  /**
   * The username used by the user.
   */
  private String username = "anonymous";

  /**
   * The user agent string
   */
  private String userAgent = "";

  /**
   * The message.
   */
  private String message;

  public SecurityEvent() {}

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("event");
    xml.attribute("datetime", this.datetime);
    xml.attribute("level", this.level);
    xml.attribute("method", this.method);
    xml.attribute("path", this.path);
    xml.attribute("ip", this.ip);
    xml.attribute("type", this.eventType.id());
    xml.attribute("member", this.member);
    xml.attribute("username", this.username);
    xml.attribute("message", this.message);
    xml.attribute("user-agent", this.userAgent);
    UserAgent ua = UserAgent.fromString(this.userAgent);
    xml.attribute("browser", ua.getBrowser());
    xml.attribute("browser-type", ua.getBrowserType());
    xml.attribute("browser-version", ua.getBrowserMajorVersion());
    xml.attribute("device-type", ua.getDeviceType());
    xml.attribute("platform", ua.getPlatform());
    xml.attribute("platform-version", ua.getPlatformVersion());
    xml.closeElement();
  }

  public SecurityLog.EventType getEventType() {
    return this.eventType;
  }

  public String getLevel() {
    return this.level;
  }

  /**
   * Returns null when the line is null, shorter than MIN_LINE_SIZE, or does not match VALID_LINE.
   */
  public static @Nullable SecurityEvent parse(@Nullable String line) {
    SecurityEvent event = null;
    // The length check rejects short lines before the regex runs.
    if (line != null && line.length() >= MIN_LINE_SIZE) {
      Matcher m = VALID_LINE.matcher(line);
      if (m.matches()) {
        event = new SecurityEvent();
        event.datetime = m.group("datetime");
        event.level = m.group("level");
        event.method = m.group("method");
        event.path = m.group("path");
        event.ip = m.group("ip");
        event.eventType = SecurityLog.EventType.fromId(m.group("type"));
        // May be empty, since the member part before the colon can have no characters.
        event.member = m.group("member");
        event.username = m.group("username");
        // The quoted user agent is optional in the pattern, so this is null when the line has
        // none, replacing the default.
        event.userAgent = m.group("ua");
        // The message group has no name, so it is read by index: the nine named groups come first
        // and the user-agent wrapper is non-capturing, making it 10. Adding or removing a
        // capturing group shifts this index.
        event.message = m.group(10);
      }
    }
    return event;
  }

}
