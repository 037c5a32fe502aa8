package com.obvavik.base.logback;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A logged event either for all GROUPS or for a specific group.
 *
 */
public final class GeneralEvent implements XMLWritable {

  /**
   * The minimum size for a log line; for example:
   *
   * 2018-11-13T16:56:17.272 [2018111316561700000027 ]
   */
  private static final int MIN_LINE_SIZE = 38;

  /**
   * The pattern for a valid log line.
   */
  private static final Pattern VALID_LINE = Pattern.compile("(\\S+\\.\\d{3}) \\[(\\S+)\\] (\\S+) \\s?(\\S+) - (.+)");

  /**
   * Date time of event
   */
  private String datetime;

  /**
   * Thread the event was logged in
   */
  private String thread;

  /**
   * Level at which the event was logged
   */
  private String level;

  /**
   * Event origin
   */
  private String origin;

  /**
   * Event message
   */
  private String message;

  /**
   * Throwable attached to this event (if any)
   */
  private final StringBuilder throwable = new StringBuilder();

  /**
   * Private constructor, use {@link #parse(String)} instead.
   */
  private GeneralEvent() {
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    if (XLogLayout.ignoreEvent(this.message)) return;
    xml.openElement("event");
    xml.attribute("datetime", this.datetime);
    xml.attribute("thread", this.thread);
    xml.attribute("level", XLogLayout.adjustLevel(this.level, this.message));
    xml.attribute("logger", this.origin);
    xml.attribute("message", this.message);
    if (this.throwable.length() > 0) {
      xml.element("throwable", this.throwable.toString());
    }
    xml.closeElement();
  }

  /**
   * @return the level.
   */
  public String getLevel() {
    return this.level;
  }

  /**
   * @return the message.
   */
  public String getMessage() {
    return this.message;
  }

  /**
   * Attach a throwable to this event.
   *
   * @param content the line
   */
  public void appendToThrowable(String content) {
    this.throwable.append(content).append('\n');
  }

  /**
   * Test if the specified line is <i>probably</i> an event.
   *
   * @param line the candidate line
   * @return <code>true</code> if the line looks like an event;
   *         <code>false</code> otherwise.
   */
  public static boolean isProbablyEvent(@Nullable String line) {
    final int timePosition = 10;
    final int threadPosition = 24;
    // the date-time separator and the thread bracket must both be at their expected positions
    return line != null
        && line.length() > MIN_LINE_SIZE
        && line.indexOf('T') == timePosition
        && line.indexOf('[') == threadPosition;
  }

  /**
   * Parse the specified line.
   *
   * @param line the candidate line
   * @return the corresponding LoggedEvent or <code>null</code>
   */
  public static @Nullable GeneralEvent parse(@Nullable String line) {
    if (line == null || line.length() < MIN_LINE_SIZE) return null;
    Matcher m = VALID_LINE.matcher(line);
    GeneralEvent event = null;
    if (m.matches()) {
      event = new GeneralEvent();
      event.datetime = m.group(1);
      event.thread = m.group(2);
      event.level = m.group(3);
      event.origin = m.group(4);
      event.message = m.group(5);
    }
    return event;
  }

}
