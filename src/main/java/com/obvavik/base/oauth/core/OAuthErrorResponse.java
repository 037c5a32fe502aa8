/*
 * Builds an error response by copying an OAuthException's error name, description, URI and state
 * into the inherited parameter map. Its fluent setters return this subclass type, so chained calls
 * can still reach error and setRealm.
 */
package com.obvavik.base.oauth.core;

public final class OAuthErrorResponse extends OAuthResponse {

  public OAuthErrorResponse(int status) {
    super(status);
  }

  public OAuthErrorResponse error(OAuthException ex) {
    this.parameters.put(OAuthParameter.error, ex.getError().name());
    this.parameters.put(OAuthParameter.error_description, ex.getDescription());
    this.parameters.put(OAuthParameter.error_uri, ex.getURI());
    this.parameters.put(OAuthParameter.state, ex.getState());
    return this;
  }

  public OAuthErrorResponse setRealm(String realm) {
    this.realm = realm;
    return this;
  }

  @Override
  public OAuthErrorResponse location(String location) {
    this.location = location;
    return this;
  }

}
