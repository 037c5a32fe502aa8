/*
 * Checks an ID token in two stages: verify parses and signature-checks the JWT with JJWT, getting
 * the key from SigningKeyResolver, and validate then applies the identity configuration's issuer,
 * audience, email-domain and provider rules, followed by an expiry check. Every rejection is
 * logged and yields null; otherwise the token's claims are returned.
 */
package com.obvavik.base.jwt;

import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate an ID token and returns the claims if there's a valid token.
 */
public final class IDTokenValidator {

  private final static Logger LOGGER = LoggerFactory.getLogger(IDTokenValidator.class);

  public IDTokenValidator() {}

  public @Nullable Claims validate(String token) {
    LOGGER.debug("Validating ID token");

    // If verify returns null, all further checks are skipped and null is returned.
    Claims claims = verify(token);
    if (claims != null) {
      IdentityConfig config = SecurityUtils.getIdentityConfig();

      // Check audience and issuer
      String iss = claims.getIssuer();
      // filterExternalProviders yields the audiences accepted for this issuer; an empty set
      // rejects the token.
      Set<String> aud = config.filterExternalProviders(iss, claims.getAudience());
      if (aud.isEmpty()) {
        LOGGER.warn("Invalid `iss` ({}) or `aud` ({}) claim in ID token", iss, claims.getAudience());
        return null;
      }

      // Check for unsupported domains
      String email = claims.get("email", String.class);
      // A token without an email claim passes a null email to the configuration checks.
      if (!config.allowsIDTokenForEmail(email)) {
        LOGGER.warn("Unsupported email domain: {}", email);
        return null;
      }

      // Check whether user can use this provider
      if (!config.allowsProviderForEmail(email, iss, aud)) {
        LOGGER.warn("Email domain {} cannot use specified provider {}", email, iss);
        return null;
      }

      // Check expiry
      Date expiry = claims.getExpiration();
      if (expiry != null) {

        // With a three-minute tolerance, a token whose exp was two minutes ago is still accepted,
        // while one that expired four minutes ago is rejected.
        long toleranceMinutes = 3L;

        Instant expires = expiry.toInstant().plus(toleranceMinutes, ChronoUnit.MINUTES);
        if (expires.isBefore(Instant.now())) {
          LOGGER.warn("ID token has expired");
          return null;
        }
      }

    }
    return claims;
  }

  private @Nullable Claims verify(String token) {
    try {
      // Parse failures reported as JwtException, such as a malformed token or a failed signature
      // check, are logged here and turned into null.
      return Jwts.parser()
        .setSigningKeyResolver(new SigningKeyResolver())
        .clockSkewSeconds(3L * 60) // the expiry is checked with its tolerance in validate()
        .build().parseSignedClaims(token).getPayload();
    } catch (JwtException ex) {
      LOGGER.error("Invalid ID token: {}", ex.getMessage(), ex);
      return null;
    }

  }
}
