/*
 * Tests password hashing formats and account lockout. Each stored password begins with a format
 * code (s for SimplePassword, a for Argon), and PasswordFormat.forStored uses that code to pick
 * the checker. SecurityUtils.checkPassword takes a username and password pair, checks it against
 * the member's stored password and records failures through AccountLockout. Lockout thresholds
 * come from globals that take effect only after AccountLockout.retrieveSettings, so every settings
 * change here is followed by that call. The lockout calls take a username, an email or an
 * authenticator id, and each test uses names of its own.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hashing and checking passwords, and locking out repeated failures.
 */
class PasswordFormatTest {

  /**
   * Sixteen salt bytes encode to the 22 unpadded base-64 characters that the Argon pattern below
   * expects.
   */
  private static final byte[] SALT = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

  @BeforeAll
  static void settings() throws Exception {
    TestWebapp.setup();
    TestWebapp.setGlobal("minBadLogins", "2");
    TestWebapp.setGlobal("maxBadLogins", "3");
    // retrieveSettings loads the thresholds just set; without it, the lockout would keep the
    // values it read earlier.
    AccountLockout.retrieveSettings();
  }

  @AfterAll
  static void reset() throws Exception {
    // All four lockout globals are cleared, including the lockout-minute ones set in
    // lockoutAndUnlock, and then reloaded so that the cleared values take effect.
    TestWebapp.setGlobal("minBadLogins", null);
    TestWebapp.setGlobal("maxBadLogins", null);
    TestWebapp.setGlobal("minAccountLockout", null);
    TestWebapp.setGlobal("maxAccountLockout", null);
    AccountLockout.retrieveSettings();
  }

  /**
   * Inserts a member whose stored password is the given string as is, whether or not its format is
   * valid.
   */
  private static Member member(String username, String password) throws Exception {
    return new Member().set("username", username).set("password", password).insert(Database.open());
  }

  @Test
  void hashAndCheckPassword() throws Exception {
    ArgonPassword argon = ArgonPassword.getInstance("a1:8:1");
    String stored = argon.format(SALT, argon.generateHash("Tr0ub4dor", SALT));
    // The stored form is the code, the salt and the hash joined by $; a 22-character base-64 hash
    // means the Argon output here is 16 bytes.
    assertTrue(stored.matches("a1:8:1\\$[A-Za-z0-9+/]{22}\\$[A-Za-z0-9+/]{22}"), stored);
    member("pwd-argon", stored);
    Database db = Database.open();
    assertTrue(SecurityUtils.checkPassword(db, new String[] {"pwd-argon", "Tr0ub4dor"}, "127.0.0.1"));
    // The check is case-sensitive: changing only the first letter's case fails.
    assertFalse(SecurityUtils.checkPassword(db, new String[] {"pwd-argon", "tr0ub4dor"}, "127.0.0.1"));
  }

  @Test
  void formatsAndCodes() throws Exception {
    // Simple: SHA-256 over salt and password, then 2^(11+power) more rounds
    byte[] salt = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    sha.update(salt);
    byte[] expected = sha.digest("pw".getBytes(StandardCharsets.UTF_8));
    // 4096 = 2^(11+1), so code s1 means power 1 in the formula above.
    for (int i = 0; i < 4096; i++) expected = sha.digest(expected);
    SimplePassword simple = SimplePassword.getInstance("s1");
    assertArrayEquals(expected, simple.generateHash("pw", salt));
    String stored = simple.format(salt, expected);
    // 58 = 2 + 12 + 44: 8 salt bytes take 12 padded base-64 characters, and the 32-byte SHA-256
    // hash takes 44.
    assertEquals(2 + 12 + 44, stored.length());
    assertTrue(PasswordFormat.forStored(stored).check("pw", stored));
    // A trailing space makes the check fail, so passwords are not trimmed.
    assertFalse(PasswordFormat.forStored(stored).check("pw ", stored));
    // Argon: parameters from the code or a preset, defaults when absent
    assertEquals(ArgonPassword.getInstance("a2:19:1"), ArgonPassword.getInstance("a"));
    assertEquals(ArgonPassword.getInstance("a2:19"), ArgonPassword.getPreset("p5"));
    ArgonPassword argon = ArgonPassword.getInstance("a1:8:1");
    String hash = argon.format(SALT, argon.generateHash("pw", SALT));
    // Relabelling a hash made under a1:8:1 as a1:9:1 fails to verify, so the parameters in the
    // stored prefix are used to recompute the hash.
    assertFalse(ArgonPassword.getInstance("a1:9:1").check("pw", hash.replace("a1:8:1", "a1:9:1")));
    // refusals
    assertThrows(PasswordFormatException.class, () -> ArgonPassword.getInstance("b1"));
    assertThrows(PasswordFormatException.class, () -> ArgonPassword.getInstance("a1:x"));
    assertThrows(PasswordFormatException.class, () -> ArgonPassword.getPreset("px"));
    assertThrows(PasswordFormatException.class, () -> SimplePassword.getInstance("sx"));
    assertThrows(PasswordFormatException.class, () -> PasswordFormat.forStored("md5:abc"));
    // A stored password in an unknown format makes checkPassword return false instead of throwing,
    // even when the typed text equals the stored string.
    member("pwd-unknown", "md5:abc");
    assertFalse(SecurityUtils.checkPassword(Database.open(), new String[] {"pwd-unknown", "md5:abc"}, "::1"));
  }

  @Test
  void lockoutAndUnlock() throws Exception {
    // By the formula above, s0 gives 2^11 = 2048 extra rounds.
    SimplePassword simple = SimplePassword.getInstance("s0");
    byte[] salt = new byte[8];
    member("pwd-locked", simple.format(salt, simple.generateHash("right", salt)));
    Database db = Database.open();
    String[] wrong = {"pwd-locked", "wrong"};
    // With minBadLogins at 2, the first failure does not lock the account, but the second does.
    assertFalse(SecurityUtils.checkPassword(db, wrong, "127.0.0.1"));
    assertFalse(AccountLockout.isLoginLocked("pwd-locked"));
    assertFalse(SecurityUtils.checkPassword(db, wrong, "127.0.0.1"));
    assertTrue(AccountLockout.isLoginLocked("pwd-locked"));
    // Once the account is locked, even the right password throws LockedAccountException naming the
    // user, instead of returning false.
    LockedAccountException ex = assertThrows(LockedAccountException.class,
        () -> SecurityUtils.checkPassword(db, new String[] {"pwd-locked", "right"}, "127.0.0.1"));
    assertEquals("pwd-locked", ex.getLockedUsername());
    AccountLockout.unlockLogin("pwd-locked");
    assertTrue(SecurityUtils.checkPassword(db, new String[] {"pwd-locked", "right"}, "127.0.0.1"));
    // equal minimum and maximum bad logins and lockout minutes still lock after that many failures
    TestWebapp.setGlobal("maxBadLogins", "2");
    TestWebapp.setGlobal("minAccountLockout", "5");
    TestWebapp.setGlobal("maxAccountLockout", "5");
    AccountLockout.retrieveSettings();
    member("pwd-even", simple.format(salt, simple.generateHash("right", salt)));
    // With the maximum equal to the minimum, the account still locks on the second failure, just
    // as with the looser settings above.
    assertFalse(SecurityUtils.checkPassword(db, new String[] {"pwd-even", "wrong"}, "127.0.0.1"));
    assertFalse(AccountLockout.isLoginLocked("pwd-even"));
    assertFalse(SecurityUtils.checkPassword(db, new String[] {"pwd-even", "wrong"}, "127.0.0.1"));
    assertTrue(AccountLockout.isLoginLocked("pwd-even"));
    // Restores the class settings so that other tests here see 2 and 3 again.
    TestWebapp.setGlobal("maxBadLogins", "3");
    TestWebapp.setGlobal("minAccountLockout", null);
    TestWebapp.setGlobal("maxAccountLockout", null);
    AccountLockout.retrieveSettings();
  }

  @Test
  void resetPasswordAndAuthenticatorLockout() {
    // One bad reset attempt does not lock the address, whereas lockResetPassword locks it at once.
    AccountLockout.badResetPassword("reset@example.org");
    assertFalse(AccountLockout.isResetPasswordLocked("reset@example.org"));
    AccountLockout.lockResetPassword("reset@example.org");
    assertTrue(AccountLockout.isResetPasswordLocked("reset@example.org"));
    AccountLockout.unlockResetPassword("reset@example.org");
    assertFalse(AccountLockout.isResetPasswordLocked("reset@example.org"));
    // "No Email" is never locked by lockResetPassword; the check for it stays false.
    AccountLockout.lockResetPassword("No Email");
    assertFalse(AccountLockout.isResetPasswordLocked("No Email"));
    // authenticators: five attempts whatever the settings
    for (int i = 0; i < 4; i++) AccountLockout.badAuthenticator("auth-42");
    assertFalse(AccountLockout.isAuthenticatorLocked("auth-42"));
    AccountLockout.badAuthenticator("auth-42");
    assertTrue(AccountLockout.isAuthenticatorLocked("auth-42"));
    AccountLockout.unlockAuthenticator("auth-42");
    assertFalse(AccountLockout.isAuthenticatorLocked("auth-42"));
    // An empty username is not locked.
    assertFalse(AccountLockout.isLoginLocked(""));
  }
}
