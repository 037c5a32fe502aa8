package com.obvavik.base.mfa.core;

/**
 * Enumerates the result from a challenge
 */
public enum ChallengeResult {

  SUCCESS,
  FAILURE,
  EXPIRED,
  INVALID_CHALLENGE,
  LOCKED_OUT,
  ERROR;

  /**
   * @return {@code true} if this challenge result is successful; {@code false} otherwise.
   */
  public boolean isSuccessful() {
    return this == SUCCESS;
  }
  /**
   * @return The string ID of this result
   */
  public String id() {
    return this.name().toLowerCase().replace('_', '-');
  }

}
