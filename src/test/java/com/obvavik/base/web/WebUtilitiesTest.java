package com.obvavik.base.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.TestLogs;
import com.obvavik.base.logback.config.Location;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Access logs, deprecated requests, output formats and request helpers of the web services.
 */
class WebUtilitiesTest {

  @BeforeAll
  static void logs() throws Exception {
    TestLogs.start();
  }

  @AfterAll
  static void reset() throws Exception {
    TestWebapp.setGlobal("serviceStrict", null);
    TestLogs.stop();
  }

  @Test
  void logAccess() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ps/service/groups/7/members");
    req.setQueryString("password=secret&page=2");
    req.setSession(new MockHttpSession(null, "8F3A0C2E9B7D41A5"));
    req.getSession().setAttribute("ps-username", "jo");
    long start = System.currentTimeMillis() - 25;
    WebUtilities.logAccess(req, 403, "list-members", start, AccessEvent.Permission.GROUP_MANAGER, 7L, "acme-team");
    String log = TestLogs.read(new File(Location.getFolder(), "access"));
    assertTrue(log.matches("(?s).*<access type=\"service\" component=\"list-members\" ip=\"127.0.0.1\" "
        + "path=\"/ps/service/groups/7/members\" method=\"GET\" permission=\"group-manager\" query=\"password=XXXX&amp;page=2\" "
        + "status=\"403[^\"]*\" time=\"\\d+\"/>.*"), log);
    assertTrue(log.contains("jo-41A5") && log.contains("acme-team"), log);
  }

  @Test
  void deprecatedRequest() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ps/service/old");
    MockHttpServletResponse res = new MockHttpServletResponse();
    assertFalse(WebUtilities.deprecatedError(req, res, "old"));
    assertEquals("299 - \"Deprecated API\" \"6.2000\"", res.getHeader("Warning"));
    assertEquals(200, res.getStatus());
    TestWebapp.setGlobal("serviceStrict", "log");
    assertFalse(WebUtilities.deprecatedError(req, res, "old"));
    TestWebapp.setGlobal("serviceStrict", "true");
    res = new MockHttpServletResponse();
    assertTrue(WebUtilities.deprecatedError(req, res, "old"));
    assertEquals(410, res.getStatus());
    assertEquals("299 - \"Deprecated API (strict)\" \"6.2000\"", res.getHeader("Warning"));
    assertTrue(WebUtilities.deprecatedError(req, null, "old"));
    TestWebapp.setGlobal("serviceStrict", null);
  }

  @Test
  void outputTypeAndPrinter() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ps/service/members.json");
    req.setPathInfo("/members.json");
    MockHttpServletResponse res = new MockHttpServletResponse();
    UniversalPrinter printer = WebUtilities.getUniversalPrinter(req, res);
    printer.startObject("member");
    printer.field("username", "jo");
    printer.endObject();
    printer.close();
    assertEquals("application/json;charset=utf-8", res.getContentType().toLowerCase().replace(" ", ""));
    assertEquals("{\"username\":\"jo\"}", res.getContentAsString());
    // extension first, then the exact Accept header, else XML
    req.setPathInfo("/members.csv");
    req.addHeader("Accept", "application/json");
    assertEquals(OutputType.CSV, WebUtilities.toOutputType(req));
    req.setPathInfo("/members.txt");
    assertEquals(OutputType.JSON, WebUtilities.toOutputType(req));
    req = new MockHttpServletRequest("GET", "/ps/service/members");
    req.addHeader("Accept", "text/csv");
    assertEquals(OutputType.CSV, WebUtilities.toOutputType(req));
    req = new MockHttpServletRequest("GET", "/ps/service/members");
    req.addHeader("Accept", "application/json, text/plain");
    assertEquals(OutputType.XML, WebUtilities.toOutputType(req));
  }

  @Test
  void requestHelpers() {
    MockHttpServletRequest req = new MockHttpServletRequest();
    assertEquals("unknown", WebUtilities.getFrom(req));
    req.addHeader("User-Agent", "curl/8");
    assertEquals("curl/8", WebUtilities.getFrom(req));
    req.addHeader("Referer", "https://example.org/page");
    assertEquals("https://example.org/page", WebUtilities.getFrom(req));
    Exception ex = new IllegalStateException("boom");
    ex.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.obvavik.X", "run", "X.java", 1),
        new StackTraceElement("javax.servlet.http.HttpServlet", "service", "HttpServlet.java", 2)});
    String safe = WebUtilities.getStackTrace(ex, true);
    assertTrue(safe.startsWith("java.lang.IllegalStateException: boom") && safe.endsWith("\tat ..."), safe);
    assertTrue(safe.contains("com.obvavik.X.run") && !safe.contains("HttpServlet"));
    assertTrue(WebUtilities.getStackTrace(ex, false).contains("javax.servlet.http.HttpServlet.service"));
  }
}
