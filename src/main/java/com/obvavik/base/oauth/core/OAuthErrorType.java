/*
 * Enumerates the OAuth error codes, each paired with the HTTP status an OAuthException takes by
 * default when created with it. The constant names are written as the error values in responses.
 */
package com.obvavik.base.oauth.core;

public enum OAuthErrorType {
  access_denied(403),
  insufficient_scope(403),
  invalid_client(401),
  invalid_grant(400),
  invalid_request(400),
  invalid_scope(400),
  invalid_token(401),
  server_error(500),
  temporarily_unavailable(503),
  unauthorized_client(400),
  unsupported_grant_type(400),
  unsupported_response_type(400),
  unsupported_token_type(400);

  private final int _defaultResponseCode;

  private OAuthErrorType(int defaultResponseCode) {
    this._defaultResponseCode = defaultResponseCode;
  }

  public int defaultResponseCode() {
    return _defaultResponseCode;
  }

}
