/*
 * Checks an OAuthRequest against an ordered list of constraints, each of which throws an
 * OAuthException on failure. Builder methods append constraints to this validator and return it,
 * except with, which returns a new validator. validate runs the constraints in order and stops at
 * the first failure, tagging the exception with the request's redirect_uri. The nested classes are
 * the constraint kinds: required parameter, regex match, content type, client credentials and
 * accepted methods.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.util.Strings;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validating HTTP servlet request with constraints.
 */
public final class OAuthRequestValidator {

  /**
   * Constraints run in insertion order, so the order of builder calls decides which error a
   * request with several problems reports.
   */
  private final List<Constraint> _constraints = new ArrayList<>(4);

  public OAuthRequestValidator() {
    super();
  }

  public OAuthRequestValidator(Constraint constraint) {
    this._constraints.add(constraint);
  }

  public OAuthRequestValidator(List<Constraint> constraints) {
    this._constraints.addAll(constraints);
  }

  public static OAuthRequestValidator create() {
    return new OAuthRequestValidator();
  }

  /**
   * Perform this validation against the specified request.
   *
   * @param req The request to validate.
   * @throws OAuthException for any error raised during validation.
   */
  public void validate(OAuthRequest req) throws OAuthException {
    try {
      // Constraints after the first failing one never run.
      for (Constraint c:this._constraints)
        c.validate(req);
    } catch (OAuthException ex) {
      // Attaches the request's redirect_uri before rethrowing the same exception, so the caller
      // can send the error back to the client's redirect target. An empty redirect_uri leaves the
      // exception unchanged.
      String redirectUri = req.getParameter(OAuthParameter.redirect_uri);
      if (!Strings.isEmpty(redirectUri)) ex.setRedirectURI(redirectUri);
      throw ex;
    }
  }

  public OAuthRequestValidator requires(OAuthParameter... required) {
    // Adds one RequiredParameter per name; an empty argument list adds nothing.
    for (OAuthParameter name : required) {
      this._constraints.add(new RequiredParameter(name));
    }
    return this;
  }

  public OAuthRequestValidator matches(OAuthParameter parameter, String regex) {
    this._constraints.add(new ParameterRegexMatch(parameter, regex));
    return this;
  }

  public OAuthRequestValidator isAuthenticated() {
    this._constraints.add(new Authenticated());
    return this;
  }

  public OAuthRequestValidator acceptsMethod(String... methods) {
    this._constraints.add(new AcceptedMethods(methods));
    return this;
  }

  public OAuthRequestValidator with(Class<? extends Constraint> kindOfConstraint) {
    // Unlike the other builders, this leaves the current validator untouched: it copies the list,
    // appends a fresh instance of the class, and returns a new validator. The class needs an
    // accessible no-argument constructor; instantiation or access failures become
    // IllegalArgumentException.
    List<Constraint> constraints = new ArrayList<Constraint>(this._constraints);
    try {
      Constraint constraint = kindOfConstraint.newInstance();
      constraints.add(constraint);
    } catch (InstantiationException | IllegalAccessException ex) {
      throw new IllegalArgumentException(ex);
    }
    return new OAuthRequestValidator(constraints);
  }

  /**
   * Represents a validation for an incoming request.
   */
  public interface Constraint {

    void validate(OAuthRequest req) throws OAuthException;

  }

  public static final class RequiredParameter implements Constraint {

    private final OAuthParameter _parameter;

    public RequiredParameter(OAuthParameter parameter) {
      // A null parameter is rejected when the constraint is built, not during validation.
      if (parameter == null) throw new NullPointerException();
      this._parameter = parameter;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String value = req.getParameter(this._parameter);
      // An empty value counts the same as an absent parameter.
      if (Strings.isEmpty(value)) {
        throw OAuthException.error(OAuthErrorType.invalid_request).description("Missing " + this._parameter.name() + " parameter value");
      }
    }

  }

  public static final class Authenticated implements Constraint {

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
    }

  }

  public static final class RequiredContentType implements Constraint {

    private final String _required;

    public RequiredContentType(String required) {
      if (required == null) throw new NullPointerException("required");
      this._required = required;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      // Fails with invalid_request, and status 400, when the content type is missing or lacks the
      // required type.
      String contentType = req.getContentType();
      if (!hasContentType(contentType)) {
        String message = "Bad request content type. Expecting: " + this._required;
        throw OAuthException.error(OAuthErrorType.invalid_request).description(message);
      }
    }

    private boolean hasContentType(String contentType) {
      if (Strings.isEmpty(contentType)) return false;
      // Splits on ';' and compares each piece exactly and case-sensitively. "application/json;
      // charset=utf-8" matches "application/json" through its first piece. The second piece keeps
      // its leading space, and "Application/JSON" does not match.
      StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
      while (tokenizer.hasMoreTokens()) {
        if (this._required.equals(tokenizer.nextToken())) return true;
      }
      return false;
    }
  }

  public static final class ParameterRegexMatch implements Constraint {

    private final OAuthParameter _parameter;
    private final Pattern _pattern;

    public ParameterRegexMatch(OAuthParameter parameter, String regex) {
      if (parameter == null || regex == null) throw new NullPointerException();
      // An empty regex is refused outright, and a syntax error is turned into
      // IllegalArgumentException at construction.
      if (regex.length() == 0) throw new IllegalArgumentException();
      this._parameter = parameter;
      try {
        this._pattern = Pattern.compile(regex);
      } catch (PatternSyntaxException ex) {
        throw new IllegalArgumentException("Invalid pattern", ex);
      }
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String value = req.getParameter(this._parameter);
      // An absent parameter passes; pair this with RequiredParameter to force presence.
      if (value == null) return;
      // matches() requires the whole value to fit, e.g. pattern [a-z]+ rejects "abc1".
      if (!this._pattern.matcher(value).matches()) {
        throw OAuthException.error(OAuthErrorType.invalid_request).description("Invalid " + this._parameter.name() + " parameter value");
      }
    }

  }

  public static final class RequiresClientCredentials implements Constraint {

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      EnumSet<OAuthParameter> missingParameters = EnumSet.noneOf(OAuthParameter.class);
      String authorization = req.getAuthorizationHeader();
      HTTP.BasicCredentials credentials = HTTP.getBasicCredentials(authorization);
      // A Basic header with both a non-empty username and a non-empty password satisfies the
      // check. Otherwise both form parameters are needed; a header with an empty password falls
      // through to them.
      if (credentials == null || Strings.isEmpty(credentials.username()) || Strings.isEmpty(credentials.password())) {
        if (Strings.isEmpty(req.getParameter(OAuthParameter.client_id))) {
          missingParameters.add(OAuthParameter.client_id);
        }
        if (Strings.isEmpty(req.getParameter(OAuthParameter.client_secret))) {
          missingParameters.add(OAuthParameter.client_secret);
        }
      }
      // E.g. no header and only client_id sent gives the error "Missing parameters:
      // client_secret".
      if (!missingParameters.isEmpty()) {
        throw OAuthException.handleMissingParameters(missingParameters);
      }
    }

  }

  public static final class AcceptedMethods implements Constraint {

    private final String[] _accepted;

    public AcceptedMethods(String... method) {
      // Keeps the array as given.
      this._accepted = method;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String method = req.getMethod();
      // The comparison is exact and case-sensitive: "post" does not match "POST". With no methods
      // given, every request fails.
      for (String m : this._accepted) {
        if (m.equals(method)) return;
      }
      throw OAuthException.error(OAuthErrorType.invalid_request).description("Method not correct.");
    }
  }

}
