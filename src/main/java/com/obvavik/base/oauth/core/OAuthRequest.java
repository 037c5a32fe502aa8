/*
 * Wraps a servlet request so OAuth code can read parameters by OAuthParameter name and obtain
 * client credentials. Basic credentials from the Authorization header are parsed once in the
 * constructor. When present, they take precedence over the client_id and client_secret form
 * parameters. The request validator reads requests only through these accessors.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.util.Strings;
import com.obvavik.db.oauth.Scope;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Wraps an HTTP servlet request to give access to its OAuth parameters and credentials.
 */
public abstract class OAuthRequest {


  /**
   * The servlet request being wrapped.
   */
  private final HttpServletRequest request;

  /**
   * Basic credentials if present.
   */
  private HTTP.@Nullable BasicCredentials credentials;

  /**
   * Create a new request helper.
   *
   * @param request The servlet request to wrap.
   */
  protected OAuthRequest(HttpServletRequest request) {
    // The wrapped request is kept for the object's lifetime, and every accessor reads from it on
    // each call.
    this.request = request;
    // retrieve the basic credentials
    this.credentials = HTTP.getBasicCredentials(request.getHeader("Authorization"));
  }

  public String getParameter(OAuthParameter parameter) {
    return this.request.getParameter(parameter.name());
  }

  public String getAuthorizationHeader() {
    // Reads the header named by the HTTP.Header constant, so callers do not depend on a literal
    // header name.
    return this.request.getHeader(HTTP.Header.Authorization.toString());
  }

  public String getAuthScheme() {
    String header = getAuthorizationHeader();
    return HTTP.getAuthScheme(header);
  }

  public String getContentType() {
    return this.request.getContentType();
  }

  public String getMethod() {
    return this.request.getMethod();
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }

  // Oauth 2.0 fields

  public String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  public String getClientId() {
    // With Basic credentials, the header's username wins even if a client_id form parameter is
    // also sent.
    if (this.credentials != null)
      return this.credentials.username();
    return getParameter(OAuthParameter.client_id);
  }

  public String getClientSecret() {
    // Same precedence as getClientId: the Basic password is used before any client_secret form
    // parameter.
    if (this.credentials != null)
      return this.credentials.password();
    return getParameter(OAuthParameter.client_secret);
  }

  private static Set<String> decodeScopes(String s) {
    // Splits on single spaces. StringTokenizer skips runs of spaces, and the set removes
    // duplicates, so "read  write read" gives {read, write}. Empty input gives an empty set.
    Set<String> scopes = new HashSet<String>();
    if (!Strings.isEmpty(s)) {
      StringTokenizer tokenizier = new StringTokenizer(s, " ");
      while (tokenizier.hasMoreElements()) {
        scopes.add(tokenizier.nextToken());
      }
    }
    return scopes;
  }

}
