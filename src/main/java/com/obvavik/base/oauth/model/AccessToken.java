package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.obvavik.xmlwriter.XMLWriter;

public final class AccessToken implements Token, Serializable {

  private static final long serialVersionUID = 20160405L;

  public static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss[xxx]");

  /**
   * The access token as given to the client.
   */
  private final String _token;

  /**
   * The date and time the access token was issued.
   */
  private final OffsetDateTime _issuedAt;

  /**
   * The date and time the access token will expire.
   */
  private final OffsetDateTime _expires;

  /** The OAuth client identifier that requested and received this token */
  private final String _clientId;

  /** The member identifier that authorized this client using this token */
  private final long _memberId;

  /** The space delimited string that represents the set of scopes granted */
  private final String _scope;

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Creates a new access token using the specified attributes.
   *
   * @param token    the token
   * @param issued   the token issued date and time
   * @param expires  the token expiry date and time
   * @param clientId the client associated with the access token
   * @param memberId the member associated with the access token
   * @param scope    the scope of the access token
   */
  protected AccessToken(String token, OffsetDateTime issued, OffsetDateTime expires, String clientId, long memberId,
      String scope) {
    this._token = token;
    this._issuedAt = issued;
    this._expires = expires;
    this._clientId = clientId;
    this._memberId = memberId;
    this._scope = scope;
  }

  @Override
  public String getClientId() {
    return this._clientId;
  }

  @Override
  public long getMemberId() {
    return this._memberId;
  }

  /**
   * @return The access token as a string.
   */
  @Override
  public String token() {
    return this._token;
  }

  /**
   * @return The date and time the access token was issued.
   */
  @Override
  public OffsetDateTime issuedAt() {
    return this._issuedAt;
  }

  @Override
  public long maxAge(TimeUnit unit) {
    long maxAgeMillis = this._expires.toInstant().toEpochMilli() - this._issuedAt.toInstant().toEpochMilli();
    return unit.convert(maxAgeMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * @return The date and time the access token will expire.
   */
  @Override
  public OffsetDateTime expires() {
    return this._expires;
  }

  @Override
  public boolean hasExpired() {
    return this._expires.isBefore(OffsetDateTime.now());
  }

  @Override
  public boolean hasExpiredAt(OffsetDateTime time) {
    return this._expires.isBefore(time);
  }

  @Override
  public String scope() {
    return this._scope;
  }

  @Override
  @Deprecated
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, false);
  }

  /**
   * Prints the access token.
   *
   * @param out the printer to output the JSON/XML to
   * @param masked whether to mask the token or to print out the full value
   */
  public void print(OutputPrinter out, boolean masked) {
    out.startObject("access-token", OutputPrinter.ObjectOption.XML_EMPTY);
    int length = this._token.length();
    String token = masked && length > 8? this._token.substring(0, 4) + "****" + this._token.substring(length - 4, length) : this._token;
    out.field("token", token);
    out.field("client-id", this._clientId);
    out.field("member-id", Long.toString(this._memberId));
    out.field("scope", this._scope);
    out.field("lifetime", Long.toString(maxAge(TimeUnit.SECONDS)));
    out.field("issued", this._issuedAt.format(ISO8601_DATETIME));
    out.field("expires", this._expires.format(ISO8601_DATETIME));
    out.field("expired", Boolean.toString(hasExpired()));
    out.endObject();
  }

}
