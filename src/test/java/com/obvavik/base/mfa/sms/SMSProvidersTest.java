/*
 * Drives one-time-code challenges over SMS through MFA with two providers chosen by the
 * smsProvider setting: one prints the code to standard output, the other calls a VerifyServer
 * started inside the test. The database and member are created once and shared by both tests, and
 * each test creates its own authenticators with distinct numbers. Cleanup clears every smsProvider
 * setting so later tests see none, then closes the database and destroys the challenge manager.
 */
package com.obvavik.base.mfa.sms;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.TestAuthenticators;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.twilio.verify.VerifyServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sends one-time codes by SMS through the provider set in the settings, and checks them.
 */
class SMSProvidersTest {

  private static Database db;

  private static Member member;

  @BeforeAll
  static void setup() throws Exception {
    db = TestAuthenticators.db();
    member = member(db, "sms-member");
  }

  @AfterAll
  static void destroy() throws Exception {
    // The empty suffix clears smsProvider itself.
    for (String key : new String[] {"", "ApiKey", "ApiSecret", "ServiceId", "ApiURL"}) {
      TestWebapp.setGlobal("smsProvider" + key, null);
    }
    db.close();
    ChallengeManager.singleton().destroy();
  }

  @Test
  void console() throws Exception {
    TestWebapp.setGlobal("smsProvider", "console-test");
    Authenticator a = authenticator(db, member, AuthenticatorType.SMS_OTP, "sms-console", true, "+61 2 9999 0001");
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // Standard output is swapped for a buffer so the printed code can be read, and it is restored
    // in finally even if the call throws.
    System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
    ChallengeRequest request;
    try {
      request = MFA.createChallenge(db, a, member);
    } finally {
      System.setOut(out);
    }
    assertEquals(ChallengeRequest.Status.SMS_SENT, request.getStatus());
    // The spaces in +61 2 9999 0001 are expected to be stripped before sending.
    Matcher m = Pattern.compile("Sending code: ([0-9]{6}) to number: \\+61299990001").matcher(console.toString(StandardCharsets.UTF_8));
    assertTrue(m.find());
    String id = request.getChallenge().getId();
    // Picks a six-digit code that is sure to differ from the real one.
    String wrong = m.group(1).equals("111111") ? "222222" : "111111";
    assertEquals(ChallengeResult.FAILURE, MFA.verify(db, a, id, wrong));
    assertEquals(ChallengeResult.SUCCESS, MFA.verify(db, a, id, m.group(1)));
    // A challenge that has been used is no longer known, so the right code now gives
    // INVALID_CHALLENGE.
    assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.verify(db, a, id, m.group(1)));

    // a number that is not one; no provider set
    Authenticator bad = authenticator(db, member, AuthenticatorType.SMS_OTP, "sms-bad", true, "12");
    assertEquals(ChallengeRequest.Status.ERROR, MFA.createChallenge(db, bad, member).getStatus());
    TestWebapp.setGlobal("smsProvider", null);
    Authenticator none = authenticator(db, member, AuthenticatorType.SMS_OTP, "sms-none", true, "+61299990002");
    // With the provider unset, no SMS can be sent and the request ends in ERROR.
    assertEquals(ChallengeRequest.Status.ERROR, MFA.createChallenge(db, none, member).getStatus());
  }

  @Test
  void twilioVerify() throws Exception {
    // The server takes the same key, secret and service id that are set below, and pointing
    // smsProviderApiURL at its base URL sends the provider's calls to it.
    VerifyServer twilio = new VerifyServer("SKkey", "secret", "VAservice");
    try {
      TestWebapp.setGlobal("smsProvider", "twilio-verify");
      TestWebapp.setGlobal("smsProviderApiKey", "SKkey");
      TestWebapp.setGlobal("smsProviderApiSecret", "secret");
      TestWebapp.setGlobal("smsProviderServiceId", "VAservice");
      TestWebapp.setGlobal("smsProviderApiURL", twilio.getBaseURL());
      Authenticator a = authenticator(db, member, AuthenticatorType.SMS_OTP, "sms-twilio", true, "+61 2 9999 0003");
      ChallengeRequest request = MFA.createChallenge(db, a, member);
      assertEquals(ChallengeRequest.Status.SMS_SENT, request.getStatus());
      // The code is read from the server's record of the last SMS sent to the number with its
      // spaces removed.
      String code = twilio.getLastSMS("+61299990003");
      // a second request within the minute sends no SMS
      assertEquals(ChallengeRequest.Status.RATE_LIMIT_REACHED, SMSProviders.getDefault().issueChallenge(a, member).getStatus());
      String id = request.getChallenge().getId();
      String wrong = code.equals("111111") ? "222222" : "111111";
      assertEquals(ChallengeResult.FAILURE, MFA.verify(db, a, id, wrong));
      assertEquals(ChallengeResult.SUCCESS, MFA.verify(db, a, id, code));
      // Unlike the console provider, reusing an approved code here gives FAILURE rather than
      // INVALID_CHALLENGE.
      assertEquals(ChallengeResult.FAILURE, MFA.verify(db, a, id, code));

      // refused credentials
      TestWebapp.setGlobal("smsProviderApiSecret", "other");
      Authenticator b = authenticator(db, member, AuthenticatorType.SMS_OTP, "sms-twilio2", true, "+61299990004");
      assertEquals(ChallengeRequest.Status.ERROR, MFA.createChallenge(db, b, member).getStatus());
      // a retry once the credentials are right sends the SMS
      TestWebapp.setGlobal("smsProviderApiSecret", "secret");
      // Although b was tried a moment ago, the retry is not rate limited after the refused
      // attempt.
      assertEquals(ChallengeRequest.Status.SMS_SENT, MFA.createChallenge(db, b, member).getStatus());
    } finally {
      // Stopping the server in finally shuts it down even when an assertion fails.
      twilio.stop();
    }
  }
}
