/*
 * Logs four mail events through MailLogger, with the third written into a file that logback has
 * just rolled over. The tests then read the events back in four ways: as raw log text, as pages of
 * the day's logs through MailLogHandler, as a range of tickets through TicketLog, and as an hourly
 * DailySummary that is saved and rebuilt. The events are logged once in log(), and every test
 * reads the same files, so each expected order follows the logging order there.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.mail.MailLogger;
import com.obvavik.common.util.MD5;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Mail events written by the mail logger, read back a page or a range at a time.
 */
public class MailEventTest {

  /**
   * The third event carries a message and an exception whose text has angle brackets, so the tests
   * can check that these are escaped in the XML.
   */
  private static final MailEvent[] MAILS = {
      MailEvent.newOutgoing("bot@acme.test", "jo@acme.test", "Welcome"),
      MailEvent.newIncoming("ann@acme.test", List.of("dev@acme.test", "ops@acme.test"), "Re: build"),
      MailEvent.newOutgoing("bot@acme.test", "x@acme.test", "Digest", "Unable to send", new IllegalStateException("No <relay>")),
      MailEvent.newOutgoing("bot@acme.test", "jo@acme.test", "Reset")};

  @BeforeAll
  static void log() throws Exception {
    TestLogs.start();
    MailLogger.logInfo(MAILS[0]);
    MailLogger.logInfo(MAILS[1]);
    // The mail appender starts a new file just before the error is logged, so the events span two
    // files, and paging, ranges and summaries must read across both.
    TestLogs.rolled("mail", () -> MailLogger.logError(MAILS[2]));
    MailLogger.logWarn(MAILS[3]);
  }

  @AfterAll
  static void stop() throws Exception {
    TestLogs.stop();
  }

  @Test
  void logsMailEvents() throws Exception {
    String log = TestLogs.read(MailLogger.getInstance().getDirectory());
    // The test recomputes the expected ticket as the MD5 of the incoming flag, subject, sender,
    // recipient and message, joined by hyphens.
    String ticket = MD5.hash("false-Digest-bot@acme.test-x@acme.test-Unable to send");
    assertTrue(log.contains("level=\"ERROR\" thread=\"main\" ticket=\"" + ticket + "\" type=\"complete\" title=\"Digest\">"
        + "<mail  from=\"bot@acme.test\" to=\"x@acme.test\" incoming=\"false\" subject=\"Digest\" message=\"Unable to send\">"
        + "\r\n  <throwable>java.lang.IllegalStateException: No &lt;relay&gt;"), log);
    // Both recipients of the incoming mail are expected in one comma-joined attribute, and with no
    // message the element closes itself.
    assertTrue(log.contains("<mail  from=\"ann@acme.test\" to=\"dev@acme.test,ops@acme.test\" incoming=\"true\" subject=\"Re: build\"/>"), log);
  }

  @Test
  void pagesMailLog() throws Exception {
    // Pages count from 1. Page 1 of size 2 holds the first two events plus a "more" marker,
    // because events remain. Page 2 of size 2 holds the last two and no marker. Page 2 of size 1
    // holds only the second event and the marker.
    assertEquals(List.of("Welcome", "Re: build", "more"), titles(page(1, 2)));
    assertEquals(List.of("Digest", "Reset"), titles(page(2, 2)));
    assertEquals(List.of("Re: build", "more"), titles(page(2, 1)));
  }

  @Test
  void extractsTicketRange() throws Exception {
    // A range is written as two tickets joined by a dot. Both ends are included, and this range
    // crosses the rolled-over file.
    TicketLog range = new TicketLog(MailLogger.getInstance(), MAILS[1].getTicket() + "." + MAILS[2].getTicket(), null, null);
    String xml = TestLogs.xml(range);
    assertEquals(List.of("Re: build", "Digest"), titles(xml));
    assertTrue(xml.contains("<throwable>java.lang.IllegalStateException: No &lt;relay&gt;"), xml);
  }

  @Test
  void readsSavedServerSummary() throws Exception {
    // The summary built from the logs is saved first. A second summary is then built, and its XML
    // is read only after the file is deleted, so the titles must come from what that build()
    // loaded.
    DailySummary built = summary();
    built.build();
    built.save();
    DailySummary saved = summary();
    saved.build();
    // delete() returns true only if the file exists, which shows that save() wrote it.
    assertTrue(built.getSummaryFile().delete());
    assertEquals(List.of("Welcome", "Re: build", "Digest", "Reset"), titles(TestLogs.xml(saved)));
  }

  private static DailySummary summary() {
    DailySummary summary = new DailySummary(MailLogger.getInstance());
    summary.forServer();
    summary.setGroupBy(DailySummary.GroupBy.HOUR);
    return summary;
  }

  private static String page(int page, int size) throws Exception {
    StringWriter out = new StringWriter();
    XMLWriterImpl xml = new XMLWriterImpl(out);
    MailLogHandler.parseDayLogs(new Date(), xml, page, size);
    xml.flush();
    return out.toString();
  }

  private static List<String> titles(String xml) {
    // Captures, in document order, either a title attribute value or the word "more" from a <more>
    // tag.
    Matcher m = Pattern.compile("title=\"([^\"]+)\"|<(more)>").matcher(xml);
    return m.results().map(r -> r.group(1) != null ? r.group(1) : r.group(2)).toList();
  }

}
