/*
 * Loads the shipped logback configuration once for the class through TestLogs. The tests then
 * check that XLogConfigurator.reload replaces the configuration and keeps the old one when the
 * resource is missing. They check that RateLimitByCodeFilter drops repeated bracketed codes, both
 * as configured and when called directly with a one-second interval. They also check that
 * XLogLayout writes events as XML, with escaping, comments, silenced events, nested causes, caller
 * location and MDC properties. The tests share log files, so each one looks for substrings rather
 * than whole files.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.spi.FilterReply;

import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * The logback configuration and the plug-ins it loads: the XML layout and the rate limit.
 */
public class XLogConfiguratorTest {

  @BeforeAll
  static void start() throws Exception {
    TestLogs.start();
  }

  @AfterAll
  static void stop() throws Exception {
    TestLogs.stop();
  }

  @Test
  void reloadsConfiguration() throws Exception {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    assertTrue(XLogConfigurator.reload("logback-obvavik.xml"));
    // The configuration places the security appender's file at security/security.log under the log
    // folder.
    FileAppender<?> security = (FileAppender<?>) context.getLogger("OBVAVIK.Security").getAppender("security");
    assertEquals(new File(Location.getFolder(), "security/security.log").getPath(), security.getFile());
    assertTrue(security.isStarted());
    // A resource that does not exist makes reload() return false, and the appenders loaded before
    // it are still started.
    assertFalse(XLogConfigurator.reload("no-such-logback.xml"));
    assertTrue(context.getLogger("OBVAVIK.Security").getAppender("security").isStarted());
  }

  @Test
  void rateLimitsByCode() throws Exception {
    Logger logger = LoggerFactory.getLogger("com.acme.Quota");
    // The configured filter passes the first [QUOTA] message and drops the next ones, while [NET]
    // is a separate code and gets through.
    logger.info("[QUOTA] Disk 91% full");
    logger.info("[QUOTA] Disk 92% full");
    logger.warn("[NET] Link down");
    assertFalse(logger.isDebugEnabled());
    // A [QUOTA] message logged after the level check is still dropped, so the limit holds across
    // calls within the interval.
    logger.info("[QUOTA] Disk 93% full");
    String log = TestLogs.read(GeneralLogs.getFolder());
    assertTrue(log.contains("INFO  com.acme.Quota - [QUOTA] Disk 91% full\n") && log.contains("WARN  com.acme.Quota - [NET] Link down"), log);
    assertFalse(log.contains("92%") || log.contains("93%"), log);
  }

  @Test
  void limitsForTheInterval() throws Exception {
    // A filter of its own, with a one-second interval, so its counts are separate from the
    // configured filter's.
    RateLimitByCodeFilter filter = new RateLimitByCodeFilter();
    filter.setIntervalSeconds(1);
    ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.acme.Quota");
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, logger, Level.INFO, "[A] one", null, null));
    // A repeated code is denied even at ERROR, so the level does not exempt an event.
    assertEquals(FilterReply.DENY, filter.decide(null, logger, Level.ERROR, "[A] two", null, null));
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, logger, Level.INFO, "[B] one", null, null));
    // Empty brackets, and a code that does not start the message, both pass, so neither is counted
    // as code A.
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, logger, Level.INFO, "[] A", null, null));
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, logger, Level.INFO, "A [A]", null, null));
    // After 1.1 seconds the one-second interval is over, and code A passes again.
    Thread.sleep(1100);
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, logger, Level.INFO, "[A] three", null, null));
  }

  @Test
  void formatsEventsAsXML() throws Exception {
    Logger logger = AccessLogger.getInstance().getLogger();
    // Text with markup is wrapped in CDATA, while a message that is itself an element is written
    // raw.
    logger.info("Plain & <text>");
    logger.info("<note>Raw</note>");
    // The "comment" marker turns the message into an XML comment after the previous event, and the
    // "silent" marker writes nothing.
    logger.info(MarkerFactory.getMarker("comment"), "A comment");
    logger.info(MarkerFactory.getMarker("silent"), "Nothing");
    // Failing throws from its constructor, so the logged exception has a cause. The cause's
    // message and the <init> frame must come out escaped inside the nested cause element.
    try {
      new Failing();
    } catch (IllegalStateException ex) {
      logger.error("Failed", new RuntimeException("Outer", ex));
    }
    String log = TestLogs.read(AccessLogger.getInstance().getDirectory());
    assertTrue(log.contains(" level=\"INFO\" thread=\"main\"><message><![CDATA[Plain & <text>]]></message></event>"), log);
    assertTrue(log.contains(" level=\"INFO\" thread=\"main\"><note>Raw</note></event><!-- A comment -->\n<event "), log);
    assertTrue(log.contains(" level=\"ERROR\" thread=\"main\"><message><![CDATA[Failed]]></message><throwable message=\"Outer\">"
        + "<step>at com.obvavik.base.logback.XLogConfiguratorTest.formatsEventsAsXML(XLogConfiguratorTest.java:"), log);
    assertTrue(log.contains("<cause message=\"Inner &lt;state&gt;\"><step>at com.obvavik.base.logback.XLogConfiguratorTest$Failing.&lt;init&gt;("), log);
    assertFalse(log.contains("Nothing"), log);
  }

  @Test
  void addsLocationAndProperties() throws Exception {
    // Location info and properties are switched on, and the event is built by hand with a fixed
    // MDC map and caller frame, so the full output can be compared.
    XLogLayout layout = new XLogLayout();
    layout.setLocationInfo(true);
    layout.setProperties(true);
    ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.acme.Job");
    LoggingEvent event = new LoggingEvent("com.acme.Job", logger, Level.WARN, "Late by {}s", null, new Object[] {3});
    event.setMDCPropertyMap(Map.of("path", "/ps/x"));
    event.setCallerData(new StackTraceElement[] {new StackTraceElement("com.acme.Job", "run", "Job.java", 42)});
    String xml = layout.doLayout(event);
    assertTrue(xml.startsWith("<event logger=\"com.acme.Job\" timestamp=\"" + event.getTimeStamp() + "\" datetime=\""), xml);
    // The argument 3 is formatted into the message, and the locationInfo and properties elements
    // follow the message, in that order.
    assertTrue(xml.endsWith(" level=\"WARN\" thread=\"main\"><message><![CDATA[Late by 3s]]></message>"
        + "<locationInfo class=\"com.acme.Job\" method=\"run\" file=\"Job.java\" line=\"42\"/><properties><data name=\"path\" value=\"/ps/x\"/></properties></event>"), xml);
  }

  /** Fails when created */
  private static final class Failing {
    Failing() {
      throw new IllegalStateException("Inner <state>");
    }
  }

}
