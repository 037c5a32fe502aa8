/*
 * Runs a GreenMail SMTP server on a free port, points the smtpServerAddress setting at it, and
 * sends an email code through MFA.createChallenge for a verified email authenticator. The code is
 * read back out of the received mail and tried against MFA.verify. Along the way it shows that
 * asking again reuses the challenge and that the issuer itself refuses a second one. Stopping the
 * server then makes a fresh challenge end in ERROR. After the class the setting is cleared and the
 * shared ChallengeManager destroyed.
 */
package com.obvavik.base.mfa.mail;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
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

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Emails a one-time code through SMTP and checks the code read from the mail.
 */
class EmailOTPTest {

  @AfterAll
  static void destroy() throws Exception {
    TestWebapp.setGlobal("smtpServerAddress", null);
    ChallengeManager.singleton().destroy();
  }

  @Test
  void emailCode() throws Exception {
    Database db = TestAuthenticators.db();
    Member m = member(db, "email-member");
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    try {
      TestWebapp.setGlobal("smtpServerAddress", "localhost:" + smtp.getSmtp().getPort());
      Authenticator a = authenticator(db, m, AuthenticatorType.EMAIL_OTP, "email-otp", true, "jane.doe@example.net");
      ChallengeRequest request = MFA.createChallenge(db, a, m);
      assertEquals(ChallengeRequest.Status.EMAIL_SENT, request.getStatus());
      MimeMessage[] mails = smtp.getReceivedMessages();
      assertEquals(1, mails.length);
      // The recipient is the member's first name and surname, with the address taken from the
      // authenticator's data.
      assertEquals("Jane Doe <jane.doe@example.net>", mails[0].getAllRecipients()[0].toString());
      assertEquals("OBVAVIK: Verification code", mails[0].getSubject());
      // The code is six characters drawn from 1-9 and A-Z, so it never contains 0.
      Matcher code = Pattern.compile("code is ([1-9A-Z]{6})").matcher(GreenMailUtil.getWholeMessage(mails[0]));
      assertTrue(code.find());

      // asked again within a minute: the same challenge, no new mail; past the issuer's rate limit
      String id = request.getChallenge().getId();
      assertSame(request.getChallenge(), MFA.createChallenge(db, a, m).getChallenge());
      assertEquals(ChallengeRequest.Status.RATE_LIMIT_REACHED, new EmailOTP(db).issueChallenge(a, m).getStatus());
      assertEquals(1, smtp.getReceivedMessages().length);

      // Because the matched code has no 0, swapping its first character for 0 always gives a wrong
      // code; a FAILURE leaves the challenge usable.
      assertEquals(ChallengeResult.FAILURE, MFA.verify(db, a, id, "0" + code.group(1).substring(1)));
      assertEquals(ChallengeResult.SUCCESS, MFA.verify(db, a, id, code.group(1)));
      // A challenge that has succeeded is spent.
      assertEquals(ChallengeResult.INVALID_CHALLENGE, MFA.verify(db, a, id, code.group(1)));

      // no SMTP server
      smtp.stop();
      // A new authenticator has no standing challenge to reuse, so the send is attempted against
      // the stopped server.
      Authenticator b = authenticator(db, m, AuthenticatorType.EMAIL_OTP, "email-otp2", true, "jane.doe@example.net");
      assertEquals(ChallengeRequest.Status.ERROR, MFA.createChallenge(db, b, m).getStatus());
    } finally {
      smtp.stop();
      db.close();
    }
  }
}
