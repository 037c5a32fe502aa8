/*
 * Carries an OAuth error as a checked exception: the error type, an optional description, URI,
 * state, scope and redirect URI, an HTTP status, and free-form named parameters. Static factories
 * create it, and fluent setters fill in details before it is thrown. OAuthErrorResponse later
 * reads the getters to build its response parameters. The status starts at the error type's
 * default and can be overridden.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.util.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class OAuthException extends Exception {

  private static final long serialVersionUID = 20160316L;

  /**
   * OAuth error.
   */
  private OAuthErrorType _error;

  /**
   * Human-readable ASCII [USASCII] error description (to help the developer).
   */
  private String description;

  /**
   * URI identifying a human-readable description error (to help the developer).
   */
  private String uri;

  /**
   * Application specific state.
   */
  private String state;

  /**
   * The required scope.
   */
  private String scope;

  /**
   * Set only through setRedirectURI; the request validator fills it from the request's
   * redirect_uri when a constraint fails.
   */
  private String redirectUri;

  /**
   * HTTP response status code.
   */
  private int responseStatus;

  /**
   * Extra name/value pairs; getParameters hands out this same map, so changes made by a caller
   * show up here.
   */
  private Map <String, String> parameters = new HashMap<>();

  protected OAuthException(OAuthErrorType error) {
    // The description defaults to the empty string, so getMessage leaves it out until a
    // description is supplied.
    this(error, "");
  }

  protected OAuthException(OAuthErrorType error, String description) {
    super(error + " " + description);
    this._error = error;
    this.description = description;
    // The status comes from the error type, e.g. invalid_client gives 401 and server_error gives
    // 500.
    this.responseStatus = error.defaultResponseCode();
  }

  public static OAuthException error(OAuthErrorType error) {
    return new OAuthException(error);
  }

  public static OAuthException error(OAuthErrorType error, String description) {
    return new OAuthException(error, description);
  }

  public OAuthException description(String description) {
    this.description = description;
    return this;
  }

  public OAuthException uri(String uri) {
    this.uri = uri;
    return this;
  }

  public OAuthException state(String state) {
    this.state = state;
    return this;
  }

  public OAuthException scope(String scope) {
    this.scope = scope;
    return this;
  }

  public OAuthException responseStatus(int responseStatus) {
    this.responseStatus = responseStatus;
    return this;
  }

  public OAuthException setParameter(String name, String value) {
    this.parameters.put(name, value);
    return this;
  }

  public OAuthErrorType getError() {
    return this._error;
  }

  public String getDescription() {
    return this.description;
  }

  public String getURI() {
    return this.uri;
  }

  public String getState() {
    return this.state;
  }

  public String getScope() {
    return this.scope;
  }

  public int getResponseStatus() {
    // Zero falls back to 400. Both constructors set a nonzero default, so this only happens after
    // responseStatus(0) is called.
    return this.responseStatus == 0 ? 400 : this.responseStatus;
  }

  public String get(String name) {
    return this.parameters.get(name);
  }

  public Map<String, String> getParameters() {
    return this.parameters;
  }

  public String getRedirectURI() {
    return this.redirectUri;
  }

  public void setRedirectURI(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  @Override
  public String getMessage() {
    // Starts with the error name and appends each non-empty field in a fixed order, e.g.
    // invalid_request with description "Missing code parameter value" gives "invalid_request,
    // Missing code parameter value".
    StringBuilder out = new StringBuilder();
    out.append(this._error);
    if (!Strings.isEmpty(this.description)) out.append(", ").append(this.description);
    if (!Strings.isEmpty(this.uri)) out.append(", ").append(this.uri);
    if (!Strings.isEmpty(this.state)) out.append(", ").append(this.state);
    if (!Strings.isEmpty(this.scope)) out.append(", ").append(this.scope);
    return out.toString();
  }

  @Override
  public String toString() {
    return "OAuthProblemException{" +
        "error='" + _error + '\'' +
        ", description='" + description + '\'' +
        ", uri='" + uri + '\'' +
        ", state='" + state + '\'' +
        ", scope='" + scope + '\'' +
        ", redirectUri='" + redirectUri + '\'' +
        ", responseStatus=" + responseStatus +
        ", parameters=" + parameters +
        '}';
  }

  public static OAuthException newInvalidRequest(String message) {
    // Shortcut for the common case: an invalid_request error whose description is the given
    // message, with the status defaulting to 400.
    return error(OAuthErrorType.invalid_request).description(message);
  }

  public static OAuthException handleMissingParameters(Collection<OAuthParameter> missing) {
    // Always yields an invalid_request exception. A null or empty collection still gives the bare
    // text "Missing parameters:". Otherwise names are appended in iteration order, e.g.
    // {client_id, client_secret} gives "Missing parameters: client_id client_secret".
    StringBuilder out = new StringBuilder("Missing parameters:");
    if (missing != null && missing.size() > 0) {
      for (OAuthParameter p : missing)
        out.append(' ').append(p.name());
    }
    return newInvalidRequest(out.toString());
  }
}
