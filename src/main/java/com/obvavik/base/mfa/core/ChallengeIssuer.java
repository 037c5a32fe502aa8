package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

/**
 * Service for issuing {@link Challenge} instances.
 */
public interface ChallengeIssuer {

  /**
   * Issue a new challenge.
   *
   * @param authenticator The authenticator.
   * @param member        The member for which the challenge is for.
   *
   * @return The request to challenge the authenticator.
   */
  ChallengeRequest issueChallenge(Authenticator authenticator, Member member);
}
