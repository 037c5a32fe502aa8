/*
 * Holds an immutable authorization code granted to one member for one client and redirect URI,
 * stamped with its creation time and valid for a fixed ten minutes. Every expiry check adds that
 * window to the issue time and compares the result with the system clock, an epoch-millisecond
 * value or a given date-time. The match method lets a later request confirm that the same client
 * and redirect URI are presented. The print method writes all fields, plus the computed expiry,
 * through an OutputPrinter, and toXML routes to it through an XMLOutputPrinter.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.oauth.Scope;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An authorization code (in response to a successful authorization request).
 */
public final class AuthorizationCode implements Token, Serializable {

  private static final long serialVersionUID = 20160405L;
  /**
   * 600,000 milliseconds, the single lifetime used by maxAge, the expiry checks and print.
   */
  private static final long TEN_MINUTES_IN_MILLIS = 10 * 60 * 1000;

  /**
   * The bracketed optional section prints the offset as, for example, +02:00; seconds are the
   * finest unit and fractions are dropped.
   */
  private static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");


  private final String _code;
  private final String _clientId;
  private final String _scope;
  private final String _redirectURI;
  private final long _memberId;
  private final OffsetDateTime _issued;

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Creates a new authorization code using the specified attributes.
   *
   * @param code        the authorization code
   * @param clientId    the client associated with the authorization code
   * @param redirectURI the redirect URI associated with the code
   * @param memberId    the member associated with the authorization code
   * @param scope       the scope associated with the authorization code
   */
  protected AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope) {
    this._code = Objects.requireNonNull(code);
    this._clientId = Objects.requireNonNull(clientId);
    this._redirectURI = Objects.requireNonNull(redirectURI);
    this._memberId = memberId;
    // The issue time comes from the system clock at the default offset, and every expiry value is
    // derived from it.
    this._issued = OffsetDateTime.now();
    // Scope is the only reference argument not checked for null, so it may hold null.
    this._scope = scope;
  }

  /* ---------------------------------------------------------------------------------------- */

  public String code() {
    return this._code;
  }

  @Override
  public String token() {
    return this._code;
  }

  @Override
  public String getClientId() {
    return this._clientId;
  }

  @Override
  public OffsetDateTime issuedAt() {
    return this._issued;
  }

  @Override
  public long maxAge(TimeUnit unit) {
    // Converts the fixed window, so SECONDS gives 600 and MINUTES gives 10; the conversion
    // truncates.
    return unit.convert(TEN_MINUTES_IN_MILLIS, TimeUnit.MILLISECONDS);
  }

  @Override
  public String scope() {
    return this._scope;
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this._scope);
  }

  public String getRedirectURI() {
    return this._redirectURI;
  }

  @Override
  public long getMemberId() {
    return this._memberId;
  }

  public boolean match(String clientId, String redirectURI) {
    // The stored values are the receivers of equals, so null arguments yield false rather than an
    // exception.
    return this._clientId.equals(clientId) && this._redirectURI.equals(redirectURI);
  }

//  Internals
// ---------------------------------------------------------------------------------------- //

  @Override
  public boolean hasExpired() {
    // The comparison is strict, so a code exactly ten minutes old is not yet expired.
    return System.currentTimeMillis() - this._issued.toInstant().toEpochMilli() > TEN_MINUTES_IN_MILLIS;
  }

  public boolean expiresBefore(long time) {
    // The argument is in epoch milliseconds; the code counts as expiring before it only if its
    // expiry is strictly earlier.
    return this._issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).toInstant().isBefore(Instant.ofEpochMilli(time));
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    return this._issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).isBefore(time);
  }

  @Override
  public OffsetDateTime expires() {
    return this._issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS);
  }

  @Override
  public String toString() {
    // The code value itself is left out of this text.
    return this._clientId + "/" + this._redirectURI + "/" + this._memberId + "/" + this._issued;
  }

  @Override
  @Deprecated
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("authorization-code");
    out.field("code", this._code);
    out.field("client-id", this._clientId);
    out.field("member-id", this._memberId);
    out.field("scope", this._scope);
    out.field("redirect-uri", this._redirectURI);
    out.field("issued", this._issued.format(ISO8601_DATETIME));
    // Matches the value returned by expires().
    out.field("expires", this._issued.plus(TEN_MINUTES_IN_MILLIS, ChronoUnit.MILLIS).format(ISO8601_DATETIME));
    out.endObject();
  }
}
