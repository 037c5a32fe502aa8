package com.obvavik.base.oauth.jwt;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A claim of a JSON Web Token: a name and a string or number value.
 */
@NonNullByDefault
public final class JWTClaim {

  /**
   * The registered claim names used here (RFC 7519, section 4.1).
   */
  public enum Registered {

    /** Issuer. */
    iss,

    /** Subject. */
    sub,

    /** Audience. */
    aud,

    /** Expiration time, in seconds since the epoch. */
    exp,

    /** Issued at, in seconds since the epoch. */
    iat
  }

  private final String name;

  private final Object value;

  /**
   * @param name  The registered claim.
   * @param value The value.
   */
  public JWTClaim(Registered name, String value) {
    this(name.name(), value);
  }

  /**
   * @param name  The registered claim.
   * @param value The numeric value.
   */
  public JWTClaim(Registered name, long value) {
    this(name.name(), value);
  }

  /**
   * @param name  The claim name.
   * @param value The value.
   */
  public JWTClaim(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * @param name  The claim name.
   * @param value The numeric value.
   */
  public JWTClaim(String name, long value) {
    this.name = name;
    this.value = value;
  }

  /**
   * @return The claim name.
   */
  String name() {
    return this.name;
  }

  /**
   * @return The value: a String or a Long.
   */
  Object value() {
    return this.value;
  }
}
