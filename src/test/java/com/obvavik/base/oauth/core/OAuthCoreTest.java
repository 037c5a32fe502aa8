/*
 * Checks OAuthRequestValidator and the OAuth response writers using Spring mock requests and
 * responses, with no server. A validator is assembled from rules: required parameters, accepted
 * method, content type, parameter patterns and client credentials. validate throws an
 * OAuthException whose error type, description, redirect URI and status are then checked.
 * OAuthErrorResponse and OAuthResponse are written as JSON, as a redirect with a query or
 * fragment, as a form body and as XML, and each exact output is compared.
 */
package com.obvavik.base.oauth.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.db.oauth.Scope;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Reads and validates OAuth requests, and writes OAuth responses.
 */
class OAuthCoreTest {

  /** A token request to the token endpoint, with the client's credentials in a Basic header. */
  private static MockHttpServletRequest tokenRequest() {
    MockHttpServletRequest req = new MockHttpServletRequest("POST", "/oauth/token");
    req.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
    // The Basic header carries app-o1:s3cret base64-encoded, which the validator splits into
    // client id and secret.
    req.addHeader("Authorization", "Basic "
        + Base64.getEncoder().encodeToString("app-o1:s3cret".getBytes(StandardCharsets.UTF_8)));
    req.setParameter("grant_type", "authorization_code");
    req.setParameter("code", "0123abcd");
    req.setParameter("redirect_uri", "https://app.example/cb");
    req.setParameter("scope", "profile email");
    return req;
  }

  /**
   * Needs grant_type, code and redirect_uri, accepts only POST, and wants client credentials from
   * the header or the parameters.
   */
  private static OAuthRequestValidator tokenValidator() {
    return OAuthRequestValidator.create()
        .requires(OAuthParameter.grant_type, OAuthParameter.code, OAuthParameter.redirect_uri)
        .acceptsMethod("POST")
        .with(OAuthRequestValidator.RequiresClientCredentials.class);
  }

  @Test
  void validatesRequest() throws OAuthException {
    MockHttpServletRequest req = tokenRequest();
    // An anonymous subclass with an empty body, so what gets checked is the base class's parsing.
    OAuthRequest oauth = new OAuthRequest(req) {};
    tokenValidator().validate(oauth);
    assertEquals("app-o1", oauth.getClientId());
    assertEquals("s3cret", oauth.getClientSecret());
    assertEquals("Basic", oauth.getAuthScheme());
    // The space-separated scope value profile email becomes a set of Scope values.
    assertEquals(EnumSet.of(Scope.PROFILE, Scope.EMAIL), oauth.getScopes());

    req.removeParameter("code");
    OAuthException ex = assertThrows(OAuthException.class, () -> tokenValidator().validate(new OAuthRequest(req) {}));
    assertEquals(OAuthErrorType.invalid_request, ex.getError());
    assertEquals("Missing code parameter value", ex.getDescription());
    // The error still carries the request's redirect_uri, and invalid_request maps to status 400.
    assertEquals("https://app.example/cb", ex.getRedirectURI());
    assertEquals(400, ex.getResponseStatus());
  }

  @Test
  void clientCredentials() throws OAuthException {
    OAuthRequestValidator validator = OAuthRequestValidator.create().with(OAuthRequestValidator.RequiresClientCredentials.class);
    // credentials as parameters instead of a header
    MockHttpServletRequest req = tokenRequest();
    req.removeHeader("Authorization");
    req.setParameter("client_id", "app-o1b");
    req.setParameter("client_secret", "pw");
    OAuthRequest oauth = new OAuthRequest(req) {};
    validator.validate(oauth);
    assertEquals("app-o1b", oauth.getClientId());
    assertEquals("pw", oauth.getClientSecret());
    // a header with no password does not count, nor does a client id alone
    req.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("app-o1b:".getBytes(StandardCharsets.UTF_8)));
    req.removeParameter("client_secret");
    OAuthException ex = assertThrows(OAuthException.class, () -> validator.validate(new OAuthRequest(req) {}));
    assertEquals("Missing parameters: client_secret", ex.getDescription());
    req.removeParameter("client_id");
    ex = assertThrows(OAuthException.class, () -> validator.validate(new OAuthRequest(req) {}));
    // Without client_id the header's username is not used either; both missing names are listed,
    // space-separated, with the id first.
    assertEquals("Missing parameters: client_id client_secret", ex.getDescription());
  }

  @Test
  void methodContentTypeAndPattern() {
    MockHttpServletRequest req = tokenRequest();
    // The required type has no charset, yet the request's type with ; charset=UTF-8 passes, so
    // parameters after the media type are ignored.
    OAuthRequestValidator validator = new OAuthRequestValidator(
        new OAuthRequestValidator.RequiredContentType("application/x-www-form-urlencoded"))
        .matches(OAuthParameter.code, "[0-9a-f]+").acceptsMethod("POST");
    assertDoesNotThrow(() -> validator.validate(new OAuthRequest(req) {}));

    // Each rule is broken alone and restored before the next one, so every exception comes from a
    // single rule.
    req.setParameter("code", "not-hex");
    OAuthException ex = assertThrows(OAuthException.class, () -> validator.validate(new OAuthRequest(req) {}));
    assertEquals("Invalid code parameter value", ex.getDescription());

    req.setParameter("code", "0123abcd");
    req.setContentType("application/json");
    ex = assertThrows(OAuthException.class, () -> validator.validate(new OAuthRequest(req) {}));
    assertEquals("Bad request content type. Expecting: application/x-www-form-urlencoded", ex.getDescription());

    req.setContentType("application/x-www-form-urlencoded");
    req.setMethod("GET");
    ex = assertThrows(OAuthException.class, () -> validator.validate(new OAuthRequest(req) {}));
    assertEquals("Method not correct.", ex.getDescription());
  }

  @Test
  void writesErrorResponse() throws Exception {
    OAuthException ex = OAuthException.error(OAuthErrorType.invalid_client, "Unknown client").state("xyz");
    MockHttpServletResponse res = new MockHttpServletResponse();
    // invalid_client carries status 401; the response adds a Bearer WWW-Authenticate header
    // holding the realm and the error fields, plus Cache-Control no-store.
    new OAuthErrorResponse(ex.getResponseStatus()).error(ex).setRealm("obvavik").toJSONMessage(res);
    assertEquals(401, res.getStatus());
    assertEquals("Bearer realm=\"obvavik\",error=\"invalid_client\",error_description=\"Unknown client\",state=\"xyz\"",
        res.getHeader("WWW-Authenticate"));
    assertEquals("no-store", res.getHeader("Cache-Control"));
    assertEquals("{\"error\":\"invalid_client\",\"error_description\":\"Unknown client\",\"state\":\"xyz\"}",
        res.getContentAsString());
  }

  @Test
  void errorFormats() throws Exception {
    OAuthException ex = OAuthException.error(OAuthErrorType.access_denied).description("No & way").state("s1");
    OAuthErrorResponse error = new OAuthErrorResponse(400).error(ex).location("https://app.example/cb?x=1");

    MockHttpServletResponse res = new MockHttpServletResponse();
    error.toQueryMessage(res);
    // The error fields are appended to the existing query with &, form-encoded: a space becomes +
    // and & becomes %26.
    assertEquals("https://app.example/cb?x=1&error=access_denied&error_description=No+%26+way&state=s1", res.getRedirectedUrl());

    res = new MockHttpServletResponse();
    error.toBodyMessage(res);
    assertEquals(400, res.getStatus());
    // At status 400 no WWW-Authenticate header is written.
    assertEquals(null, res.getHeader("WWW-Authenticate"));
    assertEquals("error=access_denied&error_description=No+%26+way&state=s1", res.getContentAsString());

    res = new MockHttpServletResponse();
    error.toXMLMessage(res);
    // Spaces are stripped before comparing, so any spacing around the charset parameter passes.
    assertEquals("application/xml;charset=utf-8", res.getContentType().replace(" ", ""));
    // In XML the & is escaped as &amp;.
    assertEquals("<oauth error=\"access_denied\" error_description=\"No &amp; way\" state=\"s1\"/>", res.getContentAsString());
  }

  @Test
  void tokenResponse() throws Exception {
    // the web layer's own success response: the token in the fragment, never the refresh token
    OAuthResponse token = new OAuthResponse(200) {}.setParameter(OAuthParameter.access_token, "tok-1")
        .setParameter(OAuthParameter.expires_in, "3600").setParameter(OAuthParameter.refresh_token, "ref-1")
        .setScope("profile").location("https://app.example/cb");
    MockHttpServletResponse res = new MockHttpServletResponse();
    token.toJSONMessage(res);
    assertEquals(200, res.getStatus());
    // expires_in, set as the string 3600, is written as a JSON number, and the refresh token is
    // included.
    assertEquals("{\"access_token\":\"tok-1\",\"expires_in\":3600,\"refresh_token\":\"ref-1\",\"scope\":\"profile\"}",
        res.getContentAsString());
    res = new MockHttpServletResponse();
    token.toQueryMessage(res);
    // The redirect puts the parameters in the fragment and leaves out refresh_token.
    assertEquals("https://app.example/cb#access_token=tok-1&expires_in=3600&scope=profile", res.getRedirectedUrl());
  }

}
