/*
 * Writes events through an SLF4J logger named com.acme.Job, and hand-written log files into
 * temporary directories, then checks that GeneralLogViewer pages through a day's events and that
 * GeneralLogTracker returns events around a target time. log must run before the tests that read
 * the live logs, and stop closes the logs again. The file-based tests write lines in the same text
 * layout, first to a day file and then to general.log, to control which file holds which events.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server events written to the general log, then viewed a page at a time or around a time.
 */
public class GeneralLogViewerTest {

  /**
   * jobs filters the output on this logger name, which excludes other events the server writes.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("com.acme.Job");

  /**
   * The time of the second batch, which tracksGeneralLog uses as its target.
   */
  private static Date second;

  @BeforeAll
  static void log() throws Exception {
    TestLogs.start();
    LOGGER.info("Job first step");
    LOGGER.warn("Job step failed", new IllegalStateException("Disk <full>"));
    // The one-second pause puts the later events in a later second than the first two.
    Thread.sleep(1000);
    second = new Date();
    TestLogs.rolled("general", () -> LOGGER.info("Job second step"));
    // Logged as an error, yet the viewer is expected to report it at INFO.
    LOGGER.error("Job - Initializing ObvaVik");
    // This warning must not appear in the viewer's output.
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
    // The throwable's message is escaped, and its first stack frame follows on the next line after
    // a tab.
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
    // The target attribute echoes the requested time to the second.
    assertTrue(xml.startsWith("<events target=\"" + com.obvavik.common.util.ISO8601.DATETIME.format(second.getTime()) + "\">"), xml);
    assertEquals(List.of("INFO Job first step", "WARN Job step failed", "INFO Job second step", "INFO Job - Initializing ObvaVik"), jobs(xml));
  }

  @Test
  void pagesAcrossTheDayFiles(@TempDir File dir) throws Exception {
    // 1500 events go into today's day file and 20 into general.log, 1520 in all.
    write(new File(dir, "general-" + ISO8601.today() + ".0.log"), "10:00:00", 0, 1500);
    write(new File(dir, "general.log"), "10:00:00", 1500, 20);
    GeneralLogViewer viewer = new GeneralLogViewer(dir);
    viewer.setDate(new Date());
    viewer.setPage(2);
    viewer.build();
    String xml = TestLogs.xml(viewer);
    // Page 2 holds the last 520 of the 1520 events, ending with Event 1519 from general.log.
    assertEquals(520, xml.split("<event ").length - 1);
    assertTrue(xml.contains("message=\"Event 1519\""));
  }

  @Test
  void tracksEventsBeforeTheTarget(@TempDir File dir) throws Exception {
    File first = new File(dir, "general-" + ISO8601.today() + ".0.log");
    write(first, "10:00:00", 0, 100);
    // The day file now holds 100 events at 10:00:00 and then 100 at 10:00:02, with 100 more at
    // 10:00:03 in general.log.
    write(first, "10:00:02", 100, 100);
    write(new File(dir, "general.log"), "10:00:03", 200, 100);
    GeneralLogTracker tracker = new GeneralLogTracker(dir);
    tracker.setDate(ISO8601.parseAuto(ISO8601.today() + "T10:00:01"));
    tracker.build();
    String xml = TestLogs.xml(tracker);
    assertEquals(100, xml.split("<event ").length - 1);
    // For a target of 10:00:01, the tracker returns 100 events, half of them from before the
    // target.
    assertEquals(50, xml.split("T10:00:00.000\"").length - 1);
  }

  /**
   * Appends count lines numbered from from, in the same layout as the server's log lines, so
   * repeated calls on one file add to it.
   */
  private static void write(File log, String time, int from, int count) throws Exception {
    Files.write(log.toPath(), IntStream.range(from, from + count)
        .mapToObj(i -> ISO8601.today() + "T" + time + ".000 [main] INFO  com.acme.Bulk - Event " + i).toList(),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /**
   * Pairs each level with its message for the com.acme.Job events only, in document order.
   */
  private static List<String> jobs(String xml) {
    return Pattern.compile("level=\"(\\w+)\" logger=\"com.acme.Job\" message=\"([^\"]+)\"").matcher(xml).results()
        .map(r -> r.group(1) + " " + r.group(2)).toList();
  }

}
