/*
 * Writes four HTTP accesses through WebUtilities.logAccess, then checks what the access logger
 * wrote and what is derived from it: ticket and title naming, secret masking, daily summaries by
 * hour, group and method, a saved summary read back, the all-days summary, ticket extraction with
 * paging, and the daily-log service refusing access at the licence check. log must run first;
 * every reading test depends on its four entries and on the hour it records. The accesses use two
 * groups: group 7 (acme-dev) for jdoe and an anonymous user, and group 8 (acme-ops) for asmith.
 */
package com.obvavik.base.logback;

import static com.obvavik.base.logback.TestLogs.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.spi.DefaultBerliozAdaptor;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.time.LocalTime;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * HTTP accesses written by the access logger, then summarised and extracted.
 */
public class AccessLoggerTest {

  /** The hour of the accesses, which access summaries add to tickets */
  private static int hour;

  /**
   * The accesses use status 200, 404, 500 and 200, which the tests expect to appear as the INFO,
   * WARN, ERROR and INFO levels.
   */
  @BeforeAll
  static void log() throws Exception {
    TestLogs.start();
    access("jdoe", "S1-aaaa", 7L, "acme-dev", 200, "GET", "q=1&password=secret");
    access("asmith", "S2-bbbb", 8L, "acme-ops", 404, "POST", null);
    // jdoe's failing access is written through TestLogs.rolled; the summaries and the ticket log
    // are still expected to count it alongside the others.
    TestLogs.rolled("access", () -> access("jdoe", "S1-aaaa", 7L, "acme-dev", 500, "GET", null));
    access(null, "S3-cccc", 7L, "acme-dev", 200, "GET", null);
    // Ticket ids and hour buckets in the summaries are built from this hour.
    hour = LocalTime.now().getHour();
  }

  @AfterAll
  static void stop() throws Exception {
    TestLogs.stop();
    // Clears the access tokens, since namesTicketsAndHidesSecrets issues one.
    AccessTokenManager.singleton().destroy();
  }

  @Test
  void logsAccess() throws Exception {
    String log = TestLogs.read(AccessLogger.getInstance().getDirectory());
    // The ticket joins the user name with the last four characters of the session id, so S1-aaaa
    // becomes jdoe-aaaa. The password value in the query is masked as XXXX.
    assertTrue(log.contains("level=\"INFO\" thread=\"main\" ticket=\"jdoe-aaaa\" groupid=\"7\" group=\"acme-dev\" username=\"jdoe\" title=\"jdoe\">"
        + "<access type=\"service\" component=\"svc\" ip=\"127.0.0.1\" path=\"/ps/service/x\" method=\"GET\" permission=\"member\""
        + " query=\"q=1&amp;password=XXXX\" status=\"200 OK\" time=\""), log);
    assertTrue(log.contains("level=\"WARN\" thread=\"main\" ticket=\"asmith-bbbb\""), log);
    assertTrue(log.contains("level=\"ERROR\" thread=\"main\" ticket=\"jdoe-aaaa\""), log);
    // Without a ps-username attribute, the user is shown as anonymous plus the session's last four
    // characters.
    assertTrue(log.contains("ticket=\"anonymous-cccc\" groupid=\"7\" group=\"acme-dev\" username=\"anonymous #cccc\""), log);
  }

  @Test
  void namesTicketsAndHidesSecrets() throws Exception {
    // The token is issued internally so that the access event can recognise it as a known token.
    String token = AccessTokenManager.singleton().issueInternal("app", 1L, 1).token();
    MockHttpServletRequest req = request("/ps/publish/session/ABCDEF/doc.html", "S9-zzzz");
    req.addHeader("Authorization", "Bearer " + token);
    req.setQueryString("path=/session/XYZ/a.psml");
    // A known bearer token takes the place of the session in the ticket: its last four characters
    // follow the user name.
    assertEquals("jdoe-" + token.substring(token.length() - 4), AccessEvent.newInstance(req, "jdoe").getTicket());
    String xml = toXMLLog(AccessEvent.newInstance(req, "jdoe"));
    // The segment after /session/ is treated as a session id and removed, both in the path and in
    // a path passed in the query.
    assertTrue(xml.contains(" path=\"/ps/publish/session/[session ID removed]/doc.html\""), xml);
    assertTrue(xml.contains(" query=\"path=/session/[session ID removed]/a.psml\""), xml);
    req.removeHeader("Authorization");
    req.addHeader("Authorization", "Bearer unknown-token");
    // An unknown bearer token falls back to the session's last four characters, zzzz.
    assertEquals("jdoe-zzzz", AccessEvent.newInstance(req, "jdoe").getTicket());
    // error pages: the status and path of the failed request, which a later status doesn't replace
    MockHttpServletRequest error = new MockHttpServletRequest("GET", "/ps/error.html");
    error.setAttribute("javax.servlet.error.status_code", 403);
    error.setAttribute("javax.servlet.error.request_uri", "/ps/secret");
    AccessEvent event = AccessEvent.newInstance(error, null);
    event.setStatus(200);
    // With no user and no session, both the ticket and the title use XXXX.
    assertEquals("anonymous-XXXX", event.getTicket());
    assertEquals("anonymous #XXXX", event.getTitle());
    // The 403 status and the original URI from the servlet error attributes are logged, even
    // though setStatus(200) ran after them.
    assertTrue(toXMLLog(event).contains(" path=\"/ps/secret\" method=\"GET\" status=\"403 Forbidden\""), toXMLLog(event));
  }

  @Test
  void summarisesDay() throws Exception {
    DailySummary summary = new DailySummary(AccessLogger.getInstance());
    summary.setAccessLogs();
    summary.setGroupBy(DailySummary.GroupBy.HOUR);
    summary.build();
    String xml = xml(summary);
    // All four accesses fall in one hour bucket: 3 tickets, with 2 infos, 1 warning and 1 error.
    assertTrue(xml.contains("<access><ticket id=\"jdoe-aaaa-" + hour + ".anonymous-cccc-" + hour + "\" title=\"" + hour + ":00 - "
        + (hour + 1) + ":00 : 3 tickets\" infos=\"2\" warnings=\"1\" errors=\"1\""), xml);
    assertTrue(xml.contains(" size=\"3\" hour=\"" + hour + "\" gid=\"7\" gname=\"acme-dev\" start=\"false\"/></access>"), xml);
  }

  @Test
  void summarisesByGroupAndFilters() throws Exception {
    DailySummary summary = new DailySummary(AccessLogger.getInstance());
    summary.setAccessLogs();
    summary.setGroupBy(DailySummary.GroupBy.GROUP);
    // The group filter keeps only the two group-7 tickets; their ids end with the group id.
    summary.setGroup(7L);
    summary.build();
    assertEquals(List.of("jdoe-aaaa-7", "anonymous-cccc-7"), ids(xml(summary)));
    // jdoe's ticket counts the 200 as an info and the 500 as an error.
    assertTrue(xml(summary).contains("<ticket id=\"jdoe-aaaa-7\" title=\"jdoe\" infos=\"1\" warnings=\"0\" errors=\"1\""), xml(summary));
    summary = new DailySummary(AccessLogger.getInstance());
    // The method filter is lower case, yet it still matches asmith's POST, so the only ticket left
    // is asmith's.
    summary.setMethods(List.of("post"));
    summary.build();
    assertEquals(List.of("asmith-bbbb"), ids(xml(summary)));
    // a saved summary is read back instead of the logs
    summary = new DailySummary(AccessLogger.getInstance());
    summary.setGroupBy(DailySummary.GroupBy.HOUR);
    summary.build();
    // A new summary with the same grouping is expected to read the saved file instead of the logs.
    summary.save();
    DailySummary saved = new DailySummary(AccessLogger.getInstance());
    saved.setGroupBy(DailySummary.GroupBy.HOUR);
    saved.build();
    // Deleting the file makes later summaries read the logs again.
    assertTrue(summary.getSummaryFile().delete());
    // times are saved to the second
    assertEquals(xml(summary).replaceAll(" duration=\"\\d+\"", ""), xml(saved).replaceAll(" duration=\"\\d+\"", ""));
    assertEquals(List.of("jdoe-aaaa", "anonymous-cccc", "asmith-bbbb"), ids(xml(saved)));
  }

  @Test
  void summarisesAllDays() throws Exception {
    OverallSummaryBuilder overall = new OverallSummaryBuilder(AccessLogger.getInstance());
    overall.setGroup(8L);
    // The all-days summary is filtered to group 8, so only asmith's ticket appears, under today's
    // date.
    overall.build();
    String xml = xml(overall);
    assertTrue(xml.startsWith("<root><summary date=\"" + com.obvavik.common.util.ISO8601.today() + "\"><group id=\"8\" name=\"acme-ops\">"
        + "<ticket id=\"asmith-bbbb\" title=\"asmith\" infos=\"0\" warnings=\"1\" errors=\"0\""), xml);
    assertEquals(List.of("asmith-bbbb"), ids(xml));
  }

  @Test
  void extractsTicket() throws Exception {
    // The ticket id carries the hour suffix that hour summaries produce; the ticket log is
    // expected to return jdoe's two events, 200 before 500.
    TicketLog ticket = new TicketLog(AccessLogger.getInstance(), "jdoe-aaaa-" + hour, null, null);
    ticket.setAccessLogs(true);
    String xml = xml(ticket);
    assertEquals(2, xml.split("<event ").length - 1, xml);
    assertTrue(xml.matches("(?s).*status=\"200 OK\".*status=\"500 Internal Server Error\".*"), xml);
    // Page 2 with one event per page holds only the second event, the 500.
    ticket.setPagination(2, 1);
    assertTrue(xml(ticket).contains("status=\"500 Internal Server Error\""), xml(ticket));
    assertFalse(xml(ticket).contains("200 OK"), xml(ticket));
    ticket.setPagination(1, 10);
    // After returning to a single page of ten, excluding ERROR hides the 500.
    ticket.addExcludeType("ERROR");
    assertTrue(xml(ticket).contains("200 OK") && !xml(ticket).contains("status=\"500"), xml(ticket));
  }

  @Test
  void dailyLogServiceStopsAtLicence() throws Exception {
    Database db = Database.open();
    Group group = Group.create(db);
    group.setName("logs-i");
    group = group.insert(db);
    Member jo = new Member().set("username", "logs-i-jo").insert(db);
    MemberForGroup editor = MemberForGroup.create(db);
    editor.setEditor(true);
    editor.setMember(jo);
    group.addMembersForGroup(editor);
    // jo is an editor of the new group logs-i, so the group-level permission check passes.
    editor.insert(db);
    MockHttpServletRequest http = new MockHttpServletRequest("GET", "/ps/service/logs");
    http.setParameter("group", "logs-i");
    SecurityUtils.login(db, "logs-i-jo", http);
    HttpContentRequest req = new HttpContentRequest(http, new MockHttpServletResponse());
    // The anonymous subclass points the service at the access logger.
    GetDailyLog service = new GetDailyLog() { @Override public XLoggerAdaptor getLogger() { return AccessLogger.getInstance(); } };
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    service.process(req, xml);
    // The request is refused with an empty body even though jo edits the group.
    assertEquals(ContentStatus.FORBIDDEN, req.getStatus());
    assertEquals("", xml.toString());
    // the editor of the group may see its logs, the licence refuses
    PermissionCheck check = service.getPermissionCheck(new DefaultBerliozAdaptor().toRequest(req));
    assertTrue(check instanceof EditURICheck);
    Permissions perm = new Permissions();
    assertFalse(PermissionManager.check(http, db, perm, check));
    assertTrue(perm.getEditURI());
    // The check fails while the edit permission is granted, so the refusal comes from the licence
    // check that checkAllowed reports.
    assertFalse(PermissionManager.checkAllowed());
    http.setParameter("allgroups", "true");
    // Asking for all groups needs a system administrator rather than a group editor.
    assertTrue(service.getPermissionCheck(new DefaultBerliozAdaptor().toRequest(req)) instanceof AdminSystemCheck);
  }

  /**
   * Logs one access to /ps/service/x that started 5 ms ago, recorded with member permission; the
   * user, when present, is passed in the ps-username request attribute.
   */
  private static void access(@Nullable String user, String session, Long group, String name, int status, String method,
      @Nullable String query) {
    MockHttpServletRequest req = request("/ps/service/x", session);
    req.setMethod(method);
    req.setQueryString(query);
    if (user != null) req.setAttribute("ps-username", user);
    WebUtilities.logAccess(req, status, "svc", System.currentTimeMillis() - 5, AccessEvent.Permission.MEMBER, group, name);
  }

  private static MockHttpServletRequest request(String path, String session) {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
    // The session id passed here supplies the last four characters used in tickets.
    req.setSession(new MockHttpSession(null, session));
    return req;
  }

  private static String toXMLLog(AccessEvent event) throws Exception {
    StringBuilder xml = new StringBuilder();
    event.toXMLLog(xml);
    return xml.toString();
  }

  /**
   * Collects ticket ids in document order, so the tests also check the order of tickets.
   */
  private static List<String> ids(String xml) {
    return java.util.regex.Pattern.compile("<ticket id=\"([^\"]+)\"").matcher(xml).results().map(r -> r.group(1)).toList();
  }

}
