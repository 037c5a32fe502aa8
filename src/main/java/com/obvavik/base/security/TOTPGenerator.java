package com.obvavik.base.security;

import java.security.InvalidKeyException;
import java.security.Key;
import java.time.Duration;
import java.time.Instant;

/**
 * Generates time-based one-time passwords as specified by RFC 6238.
 */
public final class TOTPGenerator {

  /**
   * The default time step: 30 seconds.
   */
  public static final Duration DEFAULT_TIME_STEP = Duration.ofSeconds(30);

  private final Duration step;

  private final HOTPGenerator hotp;

  /**
   * @param step      The time step.
   * @param length    The number of digits of the passwords.
   * @param algorithm The HMAC algorithm, e.g. "HmacSHA1", "HmacSHA256" or "HmacSHA512".
   * @throws IllegalArgumentException If the step is not positive or the algorithm is not available.
   */
  public TOTPGenerator(Duration step, HOTPGenerator.CodeLength length, String algorithm) {
    if (step.isNegative() || step.isZero()) throw new IllegalArgumentException("Time step must be positive");
    this.step = step;
    this.hotp = new HOTPGenerator(length, algorithm);
  }

  /**
   * Computes the one-time password for the time step that contains the specified time.
   *
   * @param key  The shared secret.
   * @param time The time.
   * @return The password, padded with leading zeros to the code length.
   * @throws InvalidKeyException If the key cannot be used with the HMAC algorithm.
   */
  public String generateOneTimePasswordString(Key key, Instant time) throws InvalidKeyException {
    return this.hotp.generate(key, Math.floorDiv(time.toEpochMilli(), this.step.toMillis()));
  }
}
