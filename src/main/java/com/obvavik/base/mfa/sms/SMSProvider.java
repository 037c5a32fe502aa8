package com.obvavik.base.mfa.sms;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.core.MaxCapacityException;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import org.slf4j.LoggerFactory;

/**
 * API for sending/verify SMS codes.
 * 
 *  
 */
public interface SMSProvider extends ChallengeIssuer, ChallengeVerifier {

  /**
   * @return the name for this provider.
   */
  public abstract String getName();

  /**
   * Sends a SMS with the verification code as content.
   * 
   * @param to the phone number to send to 
   * @param code the verification code to send in the SMS
   */
  public abstract boolean sendCode(PhoneNumber to, String code) throws SMSProviderException;

  /**
   * Return the SMS challenge for outstanding code.
   * 
   * @param authenticator The authenticator holding the phone number
   * 
   * @return a request for challenge ID
   */
  default ChallengeRequest sendCode(Authenticator authenticator) {
    try {
      PhoneNumber phone = PhoneNumber.fromAuthenticator(authenticator);
      ChallengeManager manager = ChallengeManager.singleton();
      if (manager.hasReachedRateLimit(authenticator)) return ChallengeRequest.rateLimitReached();
      VerificationCode code = VerificationCode.newCode(6, VerificationCode.CodeType.DIGITS_ONLY);
      boolean sent = this.sendCode(phone, code.code());
      if (sent) {
        Challenge challengeId = manager.newChallenge(authenticator, 10, code);
        return ChallengeRequest.smsSent(challengeId);
      }
      SecurityLog.warn(authenticator.isVerified() ?
          SecurityLog.EventType.AUTHENTICATION : SecurityLog.EventType.ACCOUNT_CHANGE,
          "Unable to send code by SMS to {}", authenticator);
      return ChallengeRequest.error();
    } catch (InvalidPhoneNumber | SMSProviderException | MaxCapacityException ex) {
      LoggerFactory.getLogger(SMSProvider.class.getName()).error("Unable to send code by SMS to {}", authenticator, ex);
      SecurityLog.error(authenticator.isVerified() ? SecurityLog.EventType.AUTHENTICATION : SecurityLog.EventType.ACCOUNT_CHANGE,
          "Unable to send code by SMS to {} due to {}", authenticator, ex.getMessage());
      return ChallengeRequest.error();
    }
  }

  @Override
  default ChallengeRequest issueChallenge(Authenticator authenticator, Member actor) {
    return sendCode(authenticator);
  }

  @Override
  default ChallengeResult verifyChallenge(Authenticator authenticator, Challenge challengeId, String code) {
    // Search for the code
    if (challengeId.matchCode(code)) {
      ChallengeManager.singleton().invalidate(challengeId.getId());
      return ChallengeResult.SUCCESS;
    }
    return ChallengeResult.FAILURE;
  }

}
