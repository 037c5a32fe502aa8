/*
 * Drives MFA.challenge and MFA.checkChallenge with mock servlet requests and authenticators from
 * TestAuthenticators. A challenge stores the member id, the chosen authenticator and the challenge
 * id in the HTTP session; an answer is a new request sharing that session and carrying the
 * challenge id and code, which answer builds. The database and the ChallengeManager singleton are
 * shared by all tests and shut down after them.
 */
package com.obvavik.base.mfa;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.security.CSRF;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Starts a challenge in an HTTP session and checks the member's answer, as the login pages do.
 */
class MFATest {

  private static Database db;

  @BeforeAll
  static void setup() throws Exception {
    db = TestAuthenticators.db();
  }

  @AfterAll
  static void destroy() {
    db.close();
    // The challenge manager is a singleton, so it is shut down with the database after the last
    // test.
    ChallengeManager.singleton().destroy();
  }

  @Test
  void supportedTypes() throws Exception {
    // With no mfaSupport setting every type is supported, in this order.
    assertEquals(List.of("email-otp", "sms-otp", "totp", "recovery", "webauthn"), MFA.getSupportedTypes());
    TestWebapp.setGlobal("mfaSupport", "totp,push,webauthn");
    try {
      // Only known types are kept, so push is dropped from the setting.
      assertEquals(List.of("totp", "webauthn"), MFA.getSupportedTypes());
      assertTrue(MFA.isSupportedType("webauthn"));
      assertFalse(MFA.isSupportedType("email-otp"));
    } finally {
      TestWebapp.setGlobal("mfaSupport", null);
    }
  }

  @Test
  void challenge() throws Exception {
    Member m = member(db, "mfa-challenge");
    Authenticator older = authenticator(db, m, AuthenticatorType.TOTP, "mfa-c1", true, TOTP.newSecret());
    older.setLastUsed(new Date(1000));
    Authenticator recent = authenticator(db, m, AuthenticatorType.RECOVERY, "mfa-c2", true, null);
    recent.setLastUsed(new Date(2000));
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setParameter("remember", "true");

    // no authenticator asked for: the one used last
    ChallengeRequest request = MFA.challenge(db, m, req, List.of(older, recent));
    assertEquals("ready", request.getStatusId());
    // With false, getSession only returns an existing session, so this is the one the challenge
    // created.
    HttpSession session = req.getSession(false);
    assertEquals(m.getId(), session.getAttribute(MFA.SESSION_CHALLENGE_MEMBERID));
    assertEquals("mfa-c2", session.getAttribute(MFA.SESSION_AUTHENTICATOR));
    assertEquals(request.getChallenge().getId(), session.getAttribute(MFA.SESSION_CHALLENGE));
    assertNotNull(CSRF.getAntiCSRFToken(session));
    // Comes from the remember parameter set above.
    assertTrue(MFA.hasRememberMe(req));

    // the one asked for, in the same session; an unknown one is refused
    req.setParameter("authenticator", "mfa-c1");
    // A second challenge in the same session overwrites the stored authenticator.
    assertEquals("mfa-c1", MFA.challenge(db, m, req, List.of(older, recent)).getChallenge().getAuthenticator());
    assertEquals("mfa-c1", session.getAttribute(MFA.SESSION_AUTHENTICATOR));
    req.setParameter("authenticator", "mfa-none");
    // An id matching none of the given authenticators gives an ERROR status.
    assertEquals(ChallengeRequest.Status.ERROR, MFA.challenge(db, m, req, List.of(older, recent)).getStatus());
  }

  @Test
  void checkChallenge() throws Exception {
    Member m = member(db, "mfa-check");
    Authenticator a = authenticator(db, m, AuthenticatorType.TOTP, "mfa-k1", true, TOTP.newSecret());
    MockHttpServletRequest req = new MockHttpServletRequest();
    String id = MFA.challenge(db, m, req, List.of(a)).getChallenge().getId();
    // The code is computed for the current time with SHA1 and six digits, so success depends on
    // the checker using the same settings.
    String code = TOTP.getCode(TOTP.getSecret(a), Instant.now(), "SHA1", 6);
    // Any six-digit value other than the right code serves as the wrong one.
    String wrong = code.equals("000000") ? "111111" : "000000";

    // another challenge id, then the right code
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.checkChallenge(answer(req, "other", code), db));
    // A rejected challenge id leaves the authenticator unused; only a success sets its last-used
    // time.
    assertNull(a.getLastUsed());
    assertEquals(ChallengeResult.SUCCESS, MFA.checkChallenge(answer(req, id, code), db));
    assertNotNull(a.getLastUsed());

    // five wrong codes lock the authenticator, even for the right code
    id = MFA.challenge(db, m, req, List.of(a)).getChallenge().getId();
    for (int i = 0; i < 5; i++) {
      assertEquals(ChallengeResult.FAILURE, MFA.checkChallenge(answer(req, id, wrong), db));
    }
    assertEquals(ChallengeResult.LOCKED_OUT, MFA.checkChallenge(answer(req, id, code), db));

    // no challenge in the session
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.checkChallenge(answer(new MockHttpServletRequest(), id, code), db));

    // a challenge for another member in the same session is that member's to answer
    Member other = member(db, "mfa-check-other");
    Authenticator b = authenticator(db, other, AuthenticatorType.TOTP, "mfa-k2", true, TOTP.newSecret());
    id = MFA.challenge(db, other, req, List.of(b)).getChallenge().getId();
    // The new challenge replaces the stored member id, so the answer is checked against the other
    // member's authenticator.
    assertEquals(other.getId(), req.getSession().getAttribute(MFA.SESSION_CHALLENGE_MEMBERID));
    code = TOTP.getCode(TOTP.getSecret(b), Instant.now(), "SHA1", 6);
    assertEquals(ChallengeResult.SUCCESS, MFA.checkChallenge(answer(req, id, code), db));
  }

  private static MockHttpServletRequest answer(MockHttpServletRequest challenged, String id, String code) {
    MockHttpServletRequest req = new MockHttpServletRequest();
    // Sharing the session is what links the answer to the challenge; getSession creates one if the
    // challenged request has none.
    req.setSession(challenged.getSession());
    req.setParameter("challenge", id);
    req.setParameter("code", code);
    return req;
  }
}
