/*
 * Fills the security log's per-request context with SecurityLog.setup and setupUser, then logs
 * four events, one of them into a freshly rolled file. The tests check the plain-text line format,
 * the XML of SecurityLogViewer with its parsed user-agent details and paging, and paging across
 * day files written by hand into a temporary folder. They also check the per-day
 * SecurityLogSummary, including when it is saved and how a bad saved file is parsed. The context
 * set up in log() lives in the MDC, so it is cleared once the events are logged.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.logback.config.Location;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Date;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Security events written by the security log, then viewed and summarised.
 */
public class SecurityLogTest {

  /**
   * A fixed user-agent, so that the browser, version, device type and platform that the viewer
   * derives can be asserted exactly.
   */
  private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:126.0) Gecko/20100101 Firefox/126.0";

  private static Member member;

  @BeforeAll
  static void log() throws Exception {
    TestLogs.start();
    MockHttpServletRequest login = new MockHttpServletRequest("POST", "/ps/login");
    MockHttpSession session = new MockHttpSession();
    // setup reads these session attributes as the member id and username, which the log shows as
    // "12:jdoe".
    session.setAttribute("ps-memberid", 12L);
    session.setAttribute("ps-username", "jdoe");
    login.setSession(session);
    login.addHeader("User-Agent", FIREFOX);
    SecurityLog.setup(login);
    SecurityLog.info(EventType.AUTHENTICATION, "Login for {}", "jdoe");
    SecurityLog.warn(EventType.AUTHENTICATION, "Wrong password");
    TestLogs.rolled("security", () -> {
      // A request with no session and no User-Agent header. Its line has an empty member id, the
      // name "anonymous" and an empty user-agent, which leaves two spaces before the dash.
      SecurityLog.setup(new MockHttpServletRequest("GET", "/ps/page"));
      SecurityLog.error(EventType.CSRF, "Invalid token");
    });
    member = new Member().set("username", "sec-ann").insert(Database.open());
    // setupUser swaps in the new member but keeps the method and path of the last request, as the
    // GET /ps/page in the expected line shows.
    SecurityLog.setupUser(member);
    SecurityLog.info(EventType.PASSWORD_CHANGE, "Password changed");
    // Clears the MDC so that request and member values do not carry into later logging on this
    // thread.
    MDC.clear();
  }

  @AfterAll
  static void stop() throws Exception {
    TestLogs.stop();
  }

  @Test
  void logsSecurityEvents() throws Exception {
    String log = TestLogs.read(SecurityLog.getFolder());
    assertTrue(log.contains(" INFO  POST /ps/login 127.0.0.1 authentication 12:jdoe \"" + FIREFOX + "\" - Login for jdoe\n"), log);
    assertTrue(log.contains(" ERROR GET /ps/page 127.0.0.1 csrf :anonymous  - Invalid token\n"), log);
    assertTrue(log.contains(" INFO  GET /ps/page 127.0.0.1 password-change " + member.getId() + ":sec-ann  - Password changed\n"), log);
  }

  @Test
  void viewsSecurityLog() throws Exception {
    SecurityLogViewer viewer = new SecurityLogViewer();
    viewer.setDate(new Date());
    viewer.build();
    String xml = TestLogs.xml(viewer);
    // Splitting on "<event " yields one more piece than there are events, so four pieces past the
    // first means the four events logged in log().
    assertEquals(4, xml.split("<event ").length - 1, xml);
    assertTrue(xml.contains(" level=\"INFO\" method=\"POST\" path=\"/ps/login\" ip=\"127.0.0.1\" type=\"authentication\" member=\"12\""
        + " username=\"jdoe\" message=\"Login for jdoe\" user-agent=\"" + FIREFOX + "\" browser=\"Firefox\" browser-type=\"browser\""
        + " browser-version=\"126\" device-type=\"computer\" platform=\"Windows\""), xml);
    assertTrue(xml.contains(" level=\"ERROR\" method=\"GET\" path=\"/ps/page\" ip=\"127.0.0.1\" type=\"csrf\" member=\"\""
        + " username=\"anonymous\" message=\"Invalid token\""), xml);
    // All four events fit on the first page, so page 2 has none.
    viewer.setPage(2);
    viewer.build();
    assertFalse(TestLogs.xml(viewer).contains("<event "));
  }

  @Test
  void pagesAcrossTheDayFiles(@TempDir File logs) throws Exception {
    // Points the logs-folder property at an empty temporary folder, and the finally block clears
    // it again so that the other tests use the shared folder.
    TestWebapp.setGlobal(Location.LOGS_FOLDER_GLOBAL_PROPERTY, logs.getPath());
    try {
      File folder = SecurityLog.getFolder();
      assertTrue(folder.mkdir());
      // A rolled file for today holds events 0 to 1499, and the current file holds events 1500 to
      // 1519.
      write(new File(folder, "security-" + ISO8601.today() + ".0.log"), 0, 1500);
      write(new File(folder, "security.log"), 1500, 20);
      SecurityLogViewer viewer = new SecurityLogViewer();
      viewer.setPage(2);
      viewer.build();
      String xml = TestLogs.xml(viewer);
      // There are 1520 events in all, so 520 on page 2 means page 1 took 1000. The last event in
      // the current file must appear on page 2.
      assertEquals(520, xml.split("<event ").length - 1);
      assertTrue(xml.contains("message=\"Event 1519\""));
    } finally {
      TestWebapp.setGlobal(Location.LOGS_FOLDER_GLOBAL_PROPERTY, null);
    }
  }

  @Test
  void summarisesSecurityLog() throws Exception {
    LocalDate today = LocalDate.now();
    // The summary counts infos, warnings and errors for each event type logged today: one info and
    // one warning for authentication, one error for csrf, and one info for password-change.
    String xml = TestLogs.xml(SecurityLogSummary.get(today));
    assertEquals("<summary date=\"" + today + "\"><events type=\"authentication\" infos=\"1\" warnings=\"1\" errors=\"0\"/>"
        + "<events type=\"csrf\" infos=\"0\" warnings=\"0\" errors=\"1\"/>"
        + "<events type=\"password-change\" infos=\"1\" warnings=\"0\" errors=\"0\"/></summary>", xml);
    // get() alone does not leave a saved summary for today.
    assertFalse(new SecurityLogSummary(today).isAvailable());
  }

  @Test
  void savesAndLoadsSummaries() throws Exception {
    SecurityLogSummary summary = SecurityLogSummary.get(LocalDate.now());
    summary.save();
    // The summary loaded after save() writes the same XML as the one that was saved.
    assertEquals(TestLogs.xml(summary), TestLogs.xml(SecurityLogSummary.get(LocalDate.now())));
    assertTrue(summary.getFile().delete());
    // past days are saved once built
    LocalDate past = LocalDate.now().minusDays(3);
    // Nothing was logged three days ago, so the summary is empty, yet get() still saves it, as
    // isAvailable() then shows.
    assertEquals("<summary date=\"" + past + "\"/>", TestLogs.xml(SecurityLogSummary.get(past)));
    assertTrue(new SecurityLogSummary(past).isAvailable());
    // A saved file with an element the parser does not expect makes parse() return null.
    Files.writeString(new SecurityLogSummary(past).getFile().toPath(), "<summary date=\"" + past + "\"><oops/></summary>");
    assertNull(SecurityLogSummary.parse(new SecurityLogSummary(past).getFile()));
  }

  private static void write(File log, int from, int count) throws Exception {
    // Writes lines in the security log's own format, dated today and numbered from the given
    // start.
    Files.write(log.toPath(), IntStream.range(from, from + count)
        .mapToObj(i -> ISO8601.today() + "T10:00:00.000 INFO  GET /ps/page 127.0.0.1 csrf :anonymous  - Event " + i).toList());
  }

}
