package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server events written to the general log, then viewed a page at a time or around a time.
 */
public class GeneralLogViewerTest {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.acme.Job");

  private static Date second;

  @BeforeAll
  static void log() throws Exception {
    TestLogs.start();
    LOGGER.info("Job first step");
    LOGGER.warn("Job step failed", new IllegalStateException("Disk <full>"));
    Thread.sleep(1000);
    second = new Date();
    TestLogs.rolled("general", () -> LOGGER.info("Job second step"));
    LOGGER.error("Job - Initializing ObvaVik");
    LOGGER.warn("Default type for java type of java.math.BigInteger was previously jdbc-type=NUMERIC");
  }

  @AfterAll
  static void stop() throws Exception {
    TestLogs.stop();
  }

  @Test
  void viewsGeneralLog() throws Exception {
    GeneralLogViewer viewer = new GeneralLogViewer();
    viewer.setDate(new Date());
    viewer.build();
    String xml = TestLogs.xml(viewer);
    assertEquals(List.of("INFO Job first step", "WARN Job step failed", "INFO Job second step", "INFO Job - Initializing ObvaVik"), jobs(xml));
    assertTrue(xml.contains(" thread=\"main\" level=\"WARN\" logger=\"com.acme.Job\" message=\"Job step failed\">"
        + "<throwable>java.lang.IllegalStateException: Disk &lt;full&gt;\n\tat "), xml);
    assertFalse(xml.contains("BigInteger"), xml);
  }

  @Test
  void tracksGeneralLog() throws Exception {
    GeneralLogTracker tracker = new GeneralLogTracker();
    tracker.setDate(second);
    tracker.build();
    String xml = TestLogs.xml(tracker);
    assertTrue(xml.startsWith("<events target=\"" + com.obvavik.common.util.ISO8601.DATETIME.format(second.getTime()) + "\">"), xml);
    assertEquals(List.of("INFO Job first step", "WARN Job step failed", "INFO Job second step", "INFO Job - Initializing ObvaVik"), jobs(xml));
  }

  private static List<String> jobs(String xml) {
    return Pattern.compile("level=\"(\\w+)\" logger=\"com.acme.Job\" message=\"([^\"]+)\"").matcher(xml).results()
        .map(r -> r.group(1) + " " + r.group(2)).toList();
  }

}
