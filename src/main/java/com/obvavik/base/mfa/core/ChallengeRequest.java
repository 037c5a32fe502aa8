package com.obvavik.base.mfa.core;

import java.io.Serializable;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Data response to the {@link ChallengeIssuer#issueChallenge(Authenticator, Member)} method.
 */
public final class ChallengeRequest implements Serializable {

  /**
   * The issuing status.
   */
  public enum Status {
    ERROR(false, "Unable to create challenge"),
    READY(true, "Ready for response"),
    EMAIL_SENT(true, "OTP sent to registered email address"),
    SMS_SENT(true, "OTP sent to registered phone number"),
    RATE_LIMIT_REACHED(false, "Too many challenges"),
    PUBLIC_KEY_REQUESTED(true, "Public key credentials options provided");

    /**
     * {@code true} if this status means that the challenge was created.
     */
    private final boolean successful;

    /**
     * The message
     */
    private final String message;

    Status(boolean successful, String message) {
      this.successful = successful;
      this.message = message;
    }

    /**
     * @return {@code true} if the status is successful; {@code false}  otherwise.
     */
    public boolean isSuccessful() {
      return this.successful;
    }

    /**
     * @return The status identifier.
     */
    public String id() {
      return this.name().toLowerCase().replace('_', '-');
    }

    /**
     * @return The status message.
     */
    public String getMessage() {
      return this.message;
    }

  }

  /**
   * The challenge status.
   */
  private final Status status;

  /**
   * The challenge. May be {@code null}.
   */
  private final @Nullable Challenge challenge;

  /**
   * @param status The challenge status.
   */
  public ChallengeRequest(Status status) {
    this.status = status;
    this.challenge = null;
  }

  /**
   * @param status    The challenge status.
   * @param challenge The challenge. May be {@code null}.
   */
  public ChallengeRequest(Status status, @Nullable Challenge challenge) {
    this.status = status;
    this.challenge = challenge;
  }

  /**
   * @return The challenge status.
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @return The challenge status identifier (from the {@link #status}'s {@link Status#id() id}).
   */
  public String getStatusId() {
    return this.status.id();
  }

  /**
   * Get the challenge. May be {@code null}.
   *
   * @return The challenge. May be {@code null} is {@link #status} is not successful.
   */
  public @Nullable Challenge getChallenge() {
    return this.challenge;
  }

  /**
   * @return {@code true} if this challenge status was successful; {@code false} otherwise.
   *
   * @see Status#isSuccessful()
   */
  public boolean isSuccessful() {
    return this.status.successful;
  }

  /**
   * @return The message associated with the {@link #getStatus() status}.
   */
  public String getMessage() {
    return this.status.message;
  }

  // Factory methods

  /**
   * Creates a challenge request with status {@link Status#RATE_LIMIT_REACHED}.
   *
   * @return The new request
   */
  public static ChallengeRequest rateLimitReached() {
    return new ChallengeRequest(Status.RATE_LIMIT_REACHED);
  }

  /**
   * Creates a challenge request with status {@link Status#READY}.
   *
   * @param challenge The challenge
   *
   * @return The new request.
   */
  public static ChallengeRequest ready(Challenge challenge) {
    return new ChallengeRequest(Status.READY, challenge);
  }

  /**
   * Creates a challenge request with status {@link Status#EMAIL_SENT}.
   *
   * @param challenge The challenge just issued.
   *
   * @return The new request.
   */
  public static ChallengeRequest emailSent(Challenge challenge) {
    return new ChallengeRequest(Status.EMAIL_SENT, challenge);
  }

  /**
   * Creates a challenge request with status {@link Status#SMS_SENT}.
   *
   * @param challenge The challenge just issued.
   *
   * @return The new request.
   */
  public static ChallengeRequest smsSent(Challenge challenge) {
    return new ChallengeRequest(Status.SMS_SENT, challenge);
  }

  /**
   * Creates a challenge request with status {@link Status#ERROR}.
   *
   * @return The new request
   */
  public static ChallengeRequest error() {
    return new ChallengeRequest(Status.ERROR);
  }

  /**
   * Creates a challenge request with status {@link Status#PUBLIC_KEY_REQUESTED}.
   *
   * @param challenge The public key challenge for the authenticator
   *
   * @return The new request
   */
  public static ChallengeRequest publicKey(Challenge challenge) {
    return new ChallengeRequest(Status.PUBLIC_KEY_REQUESTED, challenge);
  }

}
