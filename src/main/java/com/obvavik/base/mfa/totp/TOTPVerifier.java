/*
 * Issues TOTP challenges through the shared ChallengeManager and checks submitted codes against
 * the authenticator's stored secret and algorithm. Issuing is refused with a rate-limit request
 * when the manager reports the limit reached, and a MaxCapacityException from the manager becomes
 * an error request. A successful check invalidates the challenge by its ID.
 */
package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.core.MaxCapacityException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

/**
 * Issues and verifies TOTP challenges.
 */
public final class TOTPVerifier implements ChallengeIssuer, ChallengeVerifier {

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    try {
      ChallengeManager manager = ChallengeManager.singleton();
      if (manager.hasReachedRateLimit(authenticator)) {
        return ChallengeRequest.rateLimitReached();
      } else {
        int digits = TOTP.getDigits(authenticator);
        // The challenge carries the authenticator's digit count as TOTPOptions, so printing the
        // challenge exposes the expected code length.
        Challenge challenge = manager.newChallenge(authenticator, 20, new TOTPOptions(digits));
        return ChallengeRequest.ready(challenge);
      }
    } catch (MaxCapacityException ex) {
      return ChallengeRequest.error();
    }
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, Challenge challenge, String code) {
    String secret = TOTP.getSecret(authenticator);
    String algorithm = TOTP.getAlgorithm(authenticator);
    ChallengeResult result = TOTP.checkCode(secret, code, algorithm, 1);
    // Only a SUCCESS result invalidates the challenge; any other result leaves it in place with
    // the manager.
    if (result == ChallengeResult.SUCCESS) {
      ChallengeManager.singleton().invalidate(challenge.getId());
    }
    return result;
  }

}
