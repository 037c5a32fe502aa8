package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.db.model.Authenticator;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represent a challenge that has been issued that should be verified.
 */
public final class Challenge implements Serializable, UniversallyPrintable {

  private static final long serialVersionUID = 20241129L;

  private static final DateTimeFormatter ISO8601_DATETIME =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * The id of this challenge
   */
  private final String id;

  /**
   * The id of the authenticator
   */
  private final String authenticator;

  /**
   * When the challenge was created
   */
  private final OffsetDateTime issued;

  /**
   * Why the challenge was created
   */
  private final Purpose purpose;

  /**
   * Time to live
   */
  private final int ttlMinutes;

  /**
   * Challenge data
   */
  private final @Nullable ChallengeData data;

  /**
   * The different purposes for a challenge.
   */
  public enum Purpose {
    REGISTRATION,
    AUTHENTICATION;
  }

  /**
   *
   * @param id               Challenge identifier
   * @param purpose           The reason for the challenge
   * @param authenticatorId Authenticator identifier the challenge is for.
   * @param ttlMinutes       Time-to-live in minutes
   * @param data             Data associated with this challenge
   */
  Challenge(String id, Purpose purpose, String authenticatorId, int ttlMinutes, @Nullable ChallengeData data) {
    this.id = id;
    this.purpose = purpose;
    this.authenticator = Objects.requireNonNull(authenticatorId);
    this.issued = OffsetDateTime.now();
    this.ttlMinutes = ttlMinutes;
    this.data = data;
  }

  /**
   * @return The challenge identifier.
   */
  public String getId() {
    return this.id;
  }

  /**
   * @return The identifier of the authenticator to which the challenge applies.
   */
  public String getAuthenticator() {
    return this.authenticator;
  }

  /**
   * @param authenticator The authenticator.
   *
   * @return {@code true} if the authenticator id equals the {@link #getAuthenticator() id of
   * the authenticator} for this challenge.
   */
  public boolean matchAuthenticator(Authenticator authenticator) {
    return authenticator.getPublicId().equals(this.authenticator);
  }

  /**
   * @param code The verification code
   *
   * @return {@code true} if this challenge is using code (or one-time password)-based verification and the specified
   * code is correct; {@code false} otherwise.
   */
  public boolean matchCode(String code) {
    return this.data instanceof VerificationCode && ((VerificationCode)this.data).code().equals(code);
  }

  /**
   * @return Why the challenge was issued.
   */
  public Purpose getPurpose() {
    return purpose;
  }

  /**
   * @return The data associated with this challenge, or {@code null} if none.
   */
  public @Nullable ChallengeData getData() {
    return this.data;
  }

  /**
   * @return When the challenge was issued.
   */
  public OffsetDateTime getIssued() {
    return this.issued;
  }

  /**
   * @return When the challenge expires.
   */
  public OffsetDateTime expires() {
    return this.issued.plusMinutes(this.ttlMinutes);
  }

  /**
   * Checks if this challenge has expired; other words that {@link #expires()} is in the past.
   *
   * @return {@code true} if this challenge has expired; {@code false} otherwise.
   *
   * @see #expires()
   */
  public boolean hasExpired() {
    return this.expires().toInstant().isBefore(Instant.now());
  }

  /**
   * Checks if this challenge had expired at the specified time; other words that {@link #expires()} is in the past
   * at the specified time.
   *
   * @param instant the instant to check
   *
   * @return {@code true} if this challenge had expired at the specified instant; {@code false} otherwise.
   *
   * @see #expires()
   */
  public boolean hasExpiredAt(Instant instant) {
    return this.expires().toInstant().isBefore(instant);
  }

  /**
   * @param instant the instant to check for
   *
   * @return {@code true} if {@link #getIssued()} is after the specified instant; {@code false} otherwise.
   */
  public boolean issuedAfter(Instant instant) {
    return this.issued.toInstant().isAfter(instant);
  }

  /**
   * Print this challenge including the challenge data if it is not {@link ChallengeData#isSecret() secret}.
   *
   * @see ChallengeData#isSecret() 
   *
   * @param out The output printer.
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("challenge");
    out.field("id", this.id);
    out.field("purpose", this.purpose.name().toLowerCase());
    out.field("authenticator", this.authenticator);
    out.field("issued", this.issued.format(ISO8601_DATETIME));
    out.field("expires", this.expires().format(ISO8601_DATETIME));

    if (this.data != null && !this.data.isSecret())
      this.data.print(out);

    out.endObject();
  }
}
