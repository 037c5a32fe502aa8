/*
 * Exercises the shared ChallengeManager singleton with authenticators belonging to one member, who
 * is stored once for the class. A challenge is issued for an authenticator with a lifetime and a
 * code. It can then be found again by its id and by the authenticator's public id, it counts
 * toward the rate limit while it stands, and invalidate drops it. A challenge issued already
 * expired is hidden from the lookups checked here, yet it stays in getChallenges until purge. The
 * manager is one instance for the whole run, so destroy clears it after the class.
 */
package com.obvavik.base.mfa.core;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.mfa.TestAuthenticators;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Keeps the challenges issued to authenticators, with their expiry and the rate limit.
 */
class ChallengeManagerTest {

  private static final ChallengeManager MANAGER = ChallengeManager.singleton();

  private static Database db;

  private static Member member;

  @BeforeAll
  static void setup() throws Exception {
    db = TestAuthenticators.db();
    member = member(db, "cm-member");
  }

  @AfterAll
  static void destroy() {
    db.close();
    MANAGER.destroy();
  }

  @Test
  void newChallenge() throws Exception {
    Authenticator a = authenticator(db, member, AuthenticatorType.TOTP, "cm-new", false, null);
    assertFalse(MANAGER.hasReachedRateLimit(a));
    Challenge c = MANAGER.newChallenge(a, 10, VerificationCode.newCode(6, VerificationCode.CodeType.DIGITS_ONLY));
    assertTrue(c.getId().matches("[0-9a-z]{16}"));
    // The authenticator was stored unverified, so its challenge is for registration; the verified
    // one in expiry gets AUTHENTICATION.
    assertEquals(Challenge.Purpose.REGISTRATION, c.getPurpose());
    assertSame(c, MANAGER.get(c.getId()));
    assertSame(c, MANAGER.getCurrentForAuthenticator("cm-new"));
    assertTrue(MANAGER.hasReachedRateLimit(a));

    // the secret code is not printed
    JSONOutputPrinter out = new JSONOutputPrinter();
    c.print(out);
    assertTrue(out.toString().startsWith("{\"id\":\"" + c.getId() + "\",\"purpose\":\"registration\",\"authenticator\":\"cm-new\""));
    assertFalse(out.toString().contains("verification"));

    MANAGER.invalidate(c.getId());
    assertNull(MANAGER.get(c.getId()));
    // Once its only current challenge is invalidated, the authenticator is under the rate limit
    // again.
    assertFalse(MANAGER.hasReachedRateLimit(a));
  }

  @Test
  void expiry() throws Exception {
    Authenticator a = authenticator(db, member, AuthenticatorType.TOTP, "cm-expiry", true, null);
    // A lifetime of -1 issues each challenge already expired.
    Challenge expired = MANAGER.newChallenge(a, -1, () -> true);
    Challenge other = MANAGER.newChallenge(a, -1, () -> true);
    assertEquals(Challenge.Purpose.AUTHENTICATION, expired.getPurpose());
    assertTrue(MANAGER.listChallengesForAuthenticator("cm-expiry").isEmpty());
    assertNull(MANAGER.getCurrentForAuthenticator("cm-expiry"));
    assertFalse(MANAGER.hasReachedRateLimit(a));
    assertNull(MANAGER.get(expired.getId()));
    assertTrue(MANAGER.getChallenges().contains(other));
    // Expired challenges remain in getChallenges until purge removes them.
    MANAGER.purge();
    assertFalse(MANAGER.getChallenges().contains(other));
  }
}
