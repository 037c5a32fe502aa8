/*
 * Renders each Logback event as a single XML event element string, or as an XML comment or an
 * empty string when the event's marker contains "comment" or "silent". doLayout writes attributes
 * taken from the event and then a body. The body comes either from a single XLoggable argument or
 * from the formatted message. After the body it adds an optional throwable chain, caller location
 * and MDC properties, the last two switched by the boolean flags. isXML decides whether a body is
 * inserted as raw XML or escaped, and toXML walks the cause chain recursively. adjustLevel and
 * ignoreEvent are standalone static checks on message text.
 */
package com.obvavik.base.logback;

import ch.qos.logback.classic.spi.ClassPackagingData;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Marker;

/**
 * Formats logging events as XML <code>event</code> elements.
 */
public final class XLogLayout extends LayoutBase<ILoggingEvent> {

  /**
   * When true, doLayout adds a locationInfo element built from the first caller-data frame.
   */
  private boolean location = false;

  /**
   * When true, doLayout adds every MDC entry as a data element inside a properties element.
   */
  private boolean properties = false;

  public void setLocationInfo(boolean flag) {
    this.location = flag;
  }

  public boolean getLocationInfo() {
    return this.location;
  }

  public void setProperties(boolean flag) {
    this.properties = flag;
  }

  public boolean getProperties() {
    return this.properties;
  }

  /**
   * Formats an event into an XML event log.
   *
   * @see ch.qos.logback.core.LayoutBase#doLayout(java.lang.Object)
   *
   */
  @Override
  public String doLayout(ILoggingEvent event) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    Marker m = event.getMarker();

    // handle marked items
    if (m != null && m.contains("comment"))
      return "<!-- " + event.getFormattedMessage() + " -->\n";
    // The comment test runs first, so a marker that contains both "comment" and "silent" still
    // produces the comment.
    if (m != null && m.contains("silent"))
      return "";

    xml.openElement("event");

    xml.attribute("logger", event.getLoggerName());
    xml.attribute("timestamp", String.valueOf(event.getTimeStamp()));
    xml.attribute("datetime", ISO8601.format(event.getTimeStamp(), ISO8601.DATETIME));

    xml.attribute("level", event.getLevel().toString());
    xml.attribute("thread", event.getThreadName());
    if (m != null)
      xml.attribute("marker", m.getName());

    // Only an argument array of exactly one XLoggable takes the structured path. For example,
    // log.info("{}", item) qualifies, while two arguments or a null array fall through to the
    // formatted message.
    Object[] o = event.getArgumentArray();
    try {
      // loggables
      if (o != null && o.length == 1 && o[0] instanceof XLoggable) {
        XLoggable xlog = (XLoggable) o[0];
        xml.attribute("ticket", xlog.getTicket());
        // TYPE values other than START and END add no type attribute.
        if (xlog.getType() == XLoggable.TYPE.START)
          xml.attribute("type", "start");
        else if (xlog.getType() == XLoggable.TYPE.END)
          xml.attribute("type", "complete");
        if (xlog.getGroupID() != null)
          xml.attribute("groupid", xlog.getGroupID().toString());
        if (xlog.getGroup() != null)
          xml.attribute("group", xlog.getGroup());
        if (xlog.getUser() != null)
          xml.attribute("username", xlog.getUser());
        if (xlog.getTitle() != null)
          xml.attribute("title", xlog.getTitle());
        StringBuilder x = new StringBuilder();
        // toXMLLog appends into the builder, and the result is embedded as raw XML only when isXML
        // accepts it.
        xlog.toXMLLog(x);
        String message = x.toString();
        if (isXML(message))
          xml.writeXML(message);
        else
          xml.writeText(x.toString());
      } else {
        String message = event.getFormattedMessage();
        // Messages that do not start with markup are wrapped in a message element as CDATA
        // instead.
        if (isXML(message))
          xml.writeXML(message);
        else {
          xml.openElement("message");
          xml.writeCDATA(event.getFormattedMessage());
          xml.closeElement();
        }
      }
    } catch (Exception ex) {
      // A failure while writing the body becomes an error attribute, so the event is still
      // produced.
      xml.attribute("error", "Unable to write message: " + ex.getMessage());
    }

    // exception
    IThrowableProxy tp = event.getThrowableProxy();
    // The top-level proxy is written as throwable, and each nested cause as cause.
    if (tp != null)
      toXML(xml, tp, true);

    // location
    if (this.location) {
      StackTraceElement[] callerDataArray = event.getCallerData();
      if (callerDataArray != null && callerDataArray.length > 0) {
        // Index 0 is the frame that made the logging call.
        StackTraceElement immediateCallerData = callerDataArray[0];
        xml.openElement("locationInfo");
        xml.attribute("class", immediateCallerData.getClassName());
        xml.attribute("method", immediateCallerData.getMethodName());
        xml.attribute("file", immediateCallerData.getFileName());
        xml.attribute("line", immediateCallerData.getLineNumber());
        xml.closeElement();
      }
    }

    // properties
    if (getProperties()) {
      Map<String, String> propertyMap = event.getMDCPropertyMap();
      if (propertyMap != null && !propertyMap.isEmpty()) {
        xml.openElement("properties");
        for (Map.Entry<String, String> property : propertyMap.entrySet()) {
          xml.openElement("data");
          xml.attribute("name", property.getKey());
          xml.attribute("value", property.getValue());
          xml.closeElement();
        }
        xml.closeElement();
      }
    }

    // This closes the event element opened above, so every element opened in between must already
    // be closed.
    xml.closeElement();
    return xml.toString();
  }

  /**
   * Maps four fixed message texts to "INFO": two exact matches, one prefix and one suffix. Any
   * other message, or a null message, keeps the given level.
   */
  public static String adjustLevel(String level, @Nullable String message) {
    if (message == null)
      return level;
    if (
    // The following messages should be logged as info, always - can't change
        // them so must be here
        message.equals(">> EC.close L1Cache op IS NULL!") ||
            message.equals(">> EC.preCommit L1Cache op IS NULL!") ||
            message.startsWith("startTLS() failed:")
            || message.endsWith("Initializing ObvaVik"))
      return "INFO";
    return level;
  }

  /**
   * Returns true only for messages beginning with the fixed BigInteger type-mapping text; a null
   * message returns false.
   */
  public static boolean ignoreEvent(@Nullable String message) {
    if (message == null)
      return false;
    return message.startsWith("Default type for java type of java.math.BigInteger was previously jdbc-type=NUMERIC");
  }

  /**
   * Causes nest inside their parent's element, so A caused by B yields a cause element inside the
   * throwable element. The recursion depth equals the length of the cause chain.
   */
  private static void toXML(XMLStringWriter xml, IThrowableProxy proxy, boolean isOriginal) {
    StackTraceElementProxy[] steps = proxy.getStackTraceElementProxyArray();

    xml.openElement(isOriginal ? "throwable" : "cause");
    xml.attribute("message", proxy.getMessage());

    for (StackTraceElementProxy step : steps) {
      xml.openElement("step");

      // The code location and version attributes are written only when packaging data exists and
      // that field is non-null.
      ClassPackagingData packaging = step.getClassPackagingData();
      if (packaging != null) {
        String location = packaging.getCodeLocation();
        if (location != null)
          xml.attribute("location", location);
        String version = packaging.getVersion();
        if (version != null)
          xml.attribute("version", version);
      }

      String s = step.toString();
      xml.writeText(s);

      // No more after servlet
      if (s.contains("javax.servlet")) {
        // At the first frame whose text contains javax.servlet, the code writes "..." and closes
        // that step before breaking, which keeps the elements balanced. Later frames are dropped,
        // but causes are still written.
        xml.writeText("...");
        xml.closeElement();
        break;
      }

      xml.closeElement();
    }

    IThrowableProxy cause = proxy.getCause();
    if (cause != null)
      toXML(xml, cause, false);
    xml.closeElement();
  }

  /*
   * @see ch.qos.logback.core.LayoutBase#getContentType()
   */
  @Override
  public String getContentType() {
    return "application/xml";
  }

  // ------------------------------------------------------------------------------------------

  /**
   * @param message The message to test.
   * @return <code>true</code> if the message begins with a &lt; and doesn't encounter any other character
   *         apart from ' ', '\n' and '\t' before a '<'.
   */
  private static boolean isXML(String message) {
    // Skips only spaces, newlines and tabs. For example, "\n  <a/>" gives true, " x<a>" gives
    // false, and empty or all-blank text gives false. A carriage return before '<' also gives
    // false.
    for (int i = 0; i < message.length(); i++) {
      char c = message.charAt(i);
      if (c == '<')
        return true;
      else if (c != ' ' && c != '\n' && c != '\t')
        return false;
    }
    return false;
  }

}
