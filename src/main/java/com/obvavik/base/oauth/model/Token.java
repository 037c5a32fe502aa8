package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.UniversallyPrintable;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * Property-less interface for tokens.
 *
 * <p>Token that have an end time should check it using {@link #hasExpired()}</p>
 */
/* package */ interface Token extends XMLWritable, UniversallyPrintable {

  /**
   * Returns the actual code.
   *
   * @return the code.
   */
  String token();

  /**
   * Returns the client identifier associated with this token.
   *
   * @return the client identifier
   */
  String getClientId();

  /**
   * Returns the member identifier associated with this token.
   *
   * @return the member identifier
   */
  long getMemberId();

  /**
   * Returns the date and time at which this token was issued.
   *
   * @return the date and time at which this token was issued.
   */
  OffsetDateTime issuedAt();

  /**
   * Returns the date and time at which this token expires.
   *
   * @return the date and time at which this token expires.
   */
  OffsetDateTime expires();

  /**
   * Returns the life of this token in the given time unit.
   *
   * @param unit the time unit
   *
   * @return the life of this token
   */
  long maxAge(TimeUnit unit);

  /**
   * Whether this token has expired.
   *
   * @return <code>true</code> if this token has expired;
   *         <code>false</code> otherwise.
   */
  boolean hasExpired();

  /**
   * Whether this token had expired at the specified time.
   *
   * @param time the time to compare against
   *
   * @return <code>true</code> if this token has expired;
   *         <code>false</code> otherwise.
   */
  boolean hasExpiredAt(OffsetDateTime time);

  /**
   * @return the scope associated with this token.
   */
  String scope();

}
