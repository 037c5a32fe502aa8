/*
 * Exercises CSRF checks for a logged-in member's session: the per-session anti-CSRF token, sent as
 * a header or as a parameter, and Origin/Referer validation against the configured site address
 * and the stored hosts. Class setup sets csrfMode to enforce-log and sets webSiteAddress, then
 * inserts one member and two hosts, one of them marked external. Every test builds its requests
 * with post(login()), so each check runs in a session where SecurityUtils.login has placed that
 * member. tokenRefusals switches the mode and sets enforce-log again at its end, and the later
 * checks rely on that.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.db.Database;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Protection against cross-site request forgery: session tokens and Origin/Referer headers.
 */
class CSRFTest {

  @BeforeAll
  static void setup() throws Exception {
    // TestWebapp.setup runs first so that the settings and inserts below apply to the prepared
    // test webapp.
    TestWebapp.setup();
    TestWebapp.setGlobal("csrfMode", "enforce-log");
    TestWebapp.setGlobal("webSiteAddress", "www.csrf.example");
    Database db = Database.open();
    // login() authenticates with this username, so every test session has a logged-in member.
    new Member().set("username", "csrf-member").insert(db);
    // This host is accepted as an Origin/Referer host in originAndReferer, while the one flagged
    // external is refused; the external flag is the only difference between them.
    new Host().set("name", "virtual.csrf.example").insert(db);
    new Host().set("name", "external.csrf.example").set("external", true).insert(db);
  }

  @AfterAll
  static void reset() throws Exception {
    // Null clears the globals so that these values do not carry into other test classes that share
    // the webapp.
    TestWebapp.setGlobal("csrfMode", null);
    TestWebapp.setGlobal("webSiteAddress", null);
  }

  /** A POST request in the session of a logged-in member. */
  private static MockHttpServletRequest post(HttpSession session) {
    // POST marks the request as a change, and changes are what the token check applies to; the
    // same request sent as GET passes in tokenRefusals.
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ps/service/groups/1/members");
    req.setSession(session);
    return req;
  }

  /**
   * Logs the member in on a fresh mock request and returns the session it created; two calls give
   * two distinct sessions, as tokenRefusals asserts.
   */
  private static HttpSession login() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login");
    SecurityUtils.login(Database.open(), "csrf-member", req);
    // getSession(false) returns the session that login created and does not start a new one.
    return req.getSession(false);
  }

  @Test
  void antiCSRFToken() throws Exception {
    HttpSession session = login();
    String token = CSRF.getAntiCSRFToken(session);
    // Repeated calls return the same token for one session, and the token carries that session's
    // id, which is how a token from another session is told apart.
    assertEquals(token, CSRF.getAntiCSRFToken(session));
    assertEquals(session.getId(), AntiCSRFToken.parse(token).sessionId());
    MockHttpServletRequest req = post(session);
    // The token is accepted as the Anti-CSRF-Token header and, on a fresh request, as the
    // anti-csrf-token parameter.
    req.addHeader("Anti-CSRF-Token", token);
    assertTrue(CSRF.validateAntiCSRFToken(req));
    req = post(session);
    req.addParameter("anti-csrf-token", token);
    assertTrue(CSRF.validateAntiCSRFToken(req));
  }

  @Test
  void tokenRefusals() throws Exception {
    HttpSession session = login();
    HttpSession other = login();
    assertNotEquals(session.getId(), other.getId());
    MockHttpServletRequest req = post(session);
    // A POST with no token fails, and so does an unparsable header value.
    assertFalse(CSRF.validateAntiCSRFToken(req));
    req.addHeader("Anti-CSRF-Token", "forged");
    assertFalse(CSRF.validateAntiCSRFToken(req));
    req = post(session);
    // A well-formed token issued for another session is refused because its session id differs.
    req.addHeader("Anti-CSRF-Token", CSRF.getAntiCSRFToken(other));
    assertFalse(CSRF.validateAntiCSRFToken(req));
    // not checked: reading, no logged-in member, no session
    req = post(session);
    // Changing only the method to GET switches the token check off for the same request.
    req.setMethod("GET");
    assertTrue(CSRF.validateAntiCSRFToken(req));
    // A session without a logged-in member passes, and so does a request with no session at all.
    assertTrue(CSRF.validateAntiCSRFToken(post(new MockHttpSession())));
    assertTrue(CSRF.validateAntiCSRFToken(new MockHttpServletRequest("POST", "/")));
    // modes: partial lets old bridges without headers through, disable lets all through
    TestWebapp.setGlobal("csrfMode", "partial");
    req = post(session);
    // In partial mode a bridge User-Agent with no token passes, but adding a foreign Referer to
    // that same request makes it fail.
    req.addHeader("User-Agent", "Bridge/5.1");
    assertTrue(CSRF.validateAntiCSRFToken(req));
    req.addHeader("Referer", "https://elsewhere.example/");
    assertFalse(CSRF.validateAntiCSRFToken(req));
    TestWebapp.setGlobal("csrfMode", "disable");
    assertTrue(CSRF.validateAntiCSRFToken(post(session)));
    // Enforce-log is set again so that later tests see the setup mode; if an assertion fails
    // before this line, the mode stays changed.
    TestWebapp.setGlobal("csrfMode", "enforce-log");
  }

  @Test
  void originAndReferer() throws Exception {
    Database db = Database.open();
    HttpSession session = login();
    MockHttpServletRequest req = post(session);
    // Host matching ignores case, because the upper-case WWW still matches webSiteAddress.
    req.addHeader("Origin", "https://WWW.csrf.example");
    assertTrue(CSRF.validateOriginReferer(req, db));
    // A valid Origin lets validateAntiCSRFToken pass even though the request has no token.
    assertTrue(CSRF.validateAntiCSRFToken(req));
    req = post(session);
    // A trailing dot on the host is accepted, and a passing check records TRUE under
    // csrf-origin-referer-valid on the request.
    req.addHeader("Referer", "https://virtual.csrf.example./ps/home");
    assertTrue(CSRF.validateOriginReferer(req, db));
    assertEquals(Boolean.TRUE, req.getAttribute("csrf-origin-referer-valid"));
    // refusals: external host, unknown host, not a URL
    for (String origin : new String[] {"https://external.csrf.example", "https://evil.example", "evil"}) {
      req = post(session);
      req.addHeader("Origin", origin);
      assertFalse(CSRF.validateOriginReferer(req, db), origin);
      // A refused Origin also makes the token check fail for the same tokenless request.
      assertFalse(CSRF.validateAntiCSRFToken(req));
    }
    // no header, or not a change
    assertTrue(CSRF.validateOriginReferer(post(session), db));
    // req is still the last loop request, carrying the refused Origin, yet as a GET it passes.
    req.setMethod("GET");
    assertTrue(CSRF.validateOriginReferer(req, db));
  }
}
