/*
 * Sets up a TOTP authenticator with 8 digits and SHA256, then checks its secret and the otpauth
 * URL an app would scan. It registers the authenticator through MFA with codes that TOTP.getCode
 * computes at chosen times. A second test checks getCode against fixed seeds, times and expected
 * codes for SHA1, SHA256 and SHA512.
 */
package com.obvavik.base.mfa.totp;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.TestAuthenticators;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.bouncycastle.util.encoders.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Sets up an authenticator app and checks its codes.
 */
class TOTPTest {

  @AfterAll
  static void destroy() {
    ChallengeManager.singleton().destroy();
  }

  @Test
  void authenticatorApp() throws Exception {
    Database db = TestAuthenticators.db();
    Member m = member(db, "totp-member");
    Authenticator a = authenticator(db, m, AuthenticatorType.TOTP, "totp-app", false, null);
    TOTP.setParameters(a, 8, "SHA256");
    String url = TOTP.getAuthenticatorOTPAuthURL(a, "jane doe", "Example Org");
    String secret = TOTP.getSecret(a);
    // 24 base32 characters carry 120 bits, which is a 15-byte secret.
    assertTrue(secret.matches("[A-Z2-7]{24}"));
    // The label ObvaVik:jane doe and the issuer are percent-encoded, with the colon as %3A and the
    // space as %20.
    assertEquals("otpauth://totp/ObvaVik%3Ajane%20doe?secret=" + secret
        + "&issuer=Example%20Org&digits=8&algorithm=SHA256&period=30", url);

    // registered with a code of the last step; a code two steps away or too short is refused
    ChallengeRequest request = MFA.createChallenge(db, a, m);
    assertEquals("ready", request.getStatusId());
    String id = request.getChallenge().getId();
    assertEquals(8, ((TOTPOptions) request.getChallenge().getData()).digits);
    Instant now = Instant.now();
    // 90 seconds is exactly three 30-second steps past now, so this code is refused; the challenge
    // survives the FAILURE.
    assertEquals(ChallengeResult.FAILURE, MFA.verify(db, a, id, TOTP.getCode(secret, now.plusSeconds(90), "SHA256", 8)));
    // A five-digit answer to an 8-digit challenge gives INVALID_CHALLENGE, yet the challenge still
    // accepts the right code next.
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.verify(db, a, id, "12345"));
    // Thirty seconds back is the previous step, which is still accepted.
    String code = TOTP.getCode(secret, now.minusSeconds(30), "SHA256", 8);
    assertEquals(ChallengeResult.SUCCESS, MFA.verify(db, a, id, code));
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.verify(db, a, id, code));
    db.close();
  }

  @Test
  void rfc6238() throws Exception {
    String[] seeds = {"12345678901234567890", "12345678901234567890123456789012",
        "1234567890123456789012345678901234567890123456789012345678901234"};
    String[] algorithms = {"SHA1", "SHA256", "SHA512"};
    // The last time exceeds the signed 32-bit range of seconds, so getCode must not truncate the
    // time to int.
    long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
    String[][] codes = {
        {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"},
        {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"},
        {"90693936", "25091201", "99943326", "93441116", "38618901", "47863826"}};
    for (int i = 0; i < 3; i++) {
      // Each ASCII seed (20, 32 and 64 bytes) is base32-encoded because getCode takes the secret
      // in base32.
      String secret = Base32.toBase32String(seeds[i].getBytes(StandardCharsets.US_ASCII));
      for (int j = 0; j < times.length; j++) {
        assertEquals(codes[i][j], TOTP.getCode(secret, Instant.ofEpochSecond(times[j]), algorithms[i], 8));
      }
    }
    // With 6 digits the code is the last six digits of the 8-digit one at 59 s: 94287082 gives
    // 287082.
    assertEquals("287082", TOTP.getCode(Base32.toBase32String(seeds[0].getBytes(StandardCharsets.US_ASCII)),
        Instant.ofEpochSecond(59), "SHA1", 6));
  }
}
