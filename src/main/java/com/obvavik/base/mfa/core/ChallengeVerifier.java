package com.obvavik.base.mfa.core;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.db.model.Authenticator;

/**
 * Service for verifying {@link Challenge} instances.
 *
 * @see ChallengeIssuer
 */
public interface ChallengeVerifier {

  /**
   * Looks up the challenge for the specified challenge id and verifies the response against it.
   *
   * @see #verifyChallenge(Authenticator, Challenge, String)
   *
   * @param authenticator The authenticator.
   * @param challengeId    The challenge id.
   * @param response       The response.
   *
   * @return The result of verifying the response, or {@link ChallengeResult#INVALID_CHALLENGE} if the challenge
   * does not exist or does not match the authenticator.
   */
  default ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, String response) {
    ChallengeManager manager = ChallengeManager.singleton();

    Challenge challenge = manager.get(challengeId);
    if (challenge == null) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Challenge does not exist:", challengeId);
      return ChallengeResult.INVALID_CHALLENGE;
    }

    if (!challenge.matchAuthenticator(authenticator)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Challenge does not match authenticator");
      return ChallengeResult.INVALID_CHALLENGE;
    }

    return verifyChallenge(authenticator, challenge, response);
  }

  /**
   * Verify the response with the specified challenge.
   *
   * @param authenticator The authenticator.
   * @param challenge     The challenge.
   * @param response      The response.
   *
   * @return The result of verifying this response with the specified challenge.
   */
  ChallengeResult verifyChallenge(Authenticator authenticator, Challenge challenge, String response);
}
