/*
 * Sends a one-time code by email and later checks it as one step of multi-factor authentication.
 * issueChallenge reads the address from the authenticator's confidential data and checks the
 * shared ChallengeManager rate limit. It then creates a 6-character alphanumeric code, emails it
 * and registers a challenge holding that code. verifyChallenge matches the submitted text against
 * that challenge and drops the challenge from the manager on success. The optional group is passed
 * through to the email sender.
 */
package com.obvavik.base.mfa.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.core.MaxCapacityException;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication step (challenge) that sends a email with a verification code.
 * 
 */
public final class EmailOTP implements ChallengeIssuer, ChallengeVerifier {

  public static final Logger LOGGER = LoggerFactory.getLogger(EmailOTP.class);

  /**
   * Lifetime in minutes given to the manager for every challenge this class registers.
   */
  public static final int DEFAULT_TTL_MINUTES = 10;

  private final Database db;

  /**
   * Null when built with the one-argument constructor; passed unchanged to the email sender either
   * way.
   */
  private final @Nullable Group group;

  /**
   * Create a new OTP authenticator sending emails
   * @param db the database
   */
  public EmailOTP(Database db) {
    this.db = db;
    this.group = null;
  }

  /**
   * Create a new OTP authenticator sending emails
   * @param db the database
   * @param group the group for this app
   */
  public EmailOTP(Database db, Group group) {
    this.db = db;
    this.group = group;
  }

  // ~ Send code (first step) ~

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member actor) {
    try {
      String email = ConfidentialData.getData(authenticator);
      ChallengeManager manager = ChallengeManager.singleton();
      // The limit is checked before any code is generated or mail sent, so a limited authenticator
      // gets no email.
      if (manager.hasReachedRateLimit(authenticator)) return ChallengeRequest.rateLimitReached();
      VerificationCode code = VerificationCode.newCode(6, VerificationCode.CodeType.ALPHA_NUMERIC);
      // The smtpAsync setting, false when unset, is forwarded as the async flag of the send.
      boolean async = GlobalSettings.getBoolean("smtpAsync", false);
      Emails.sendVerificationCodeEmail(this.db, this.group, actor, email, code, async);
      // Registration comes after sending, so a MaxCapacityException here still yields an error
      // request although the mail has gone out.
      Challenge challengeId = manager.newChallenge(authenticator, DEFAULT_TTL_MINUTES, code);
      return ChallengeRequest.emailSent(challengeId);
    } catch (FoundationException | DatabaseException | MaxCapacityException ex) {
      // Read, mail and capacity failures are logged with the authenticator's public id and turned
      // into an error request instead of propagating.
      LOGGER.error("Unable to send code for authenticator: {}", authenticator.getPublicId(), ex);
      return ChallengeRequest.error();
    }
  }

  // ~ Verify code (second step) ~

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, Challenge challengeId, String code) {
    // Search for the code
    if (challengeId.matchCode(code)) {
      // After a match the challenge is removed from the manager by its id; a wrong code leaves it
      // in place.
      ChallengeManager.singleton().invalidate(challengeId.getId());
      return ChallengeResult.SUCCESS;
    }
    return ChallengeResult.FAILURE;
  }

}
