package com.obvavik.base.oauth.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Checks the signature and expiry of a compact JSON Web Token signed with a shared secret.
 */
@NonNullByDefault
public final class JWTVerifier {

  private final byte[] key;

  /**
   * @param key The shared secret.
   */
  public JWTVerifier(byte[] key) {
    this.key = key.clone();
  }

  /**
   * @param token The token in its compact form.
   * @return The claims of the token.
   * @throws JWTException If the token is malformed, expired or not signed with this key.
   */
  public JWTClaimSet verify(String token) throws JWTException {
    Claims claims;
    try {
      claims = Jwts.parser().verifyWith(new SecretKeySpec(this.key, "HmacSHA256")).build()
          .parseSignedClaims(token).getPayload();
    } catch (JwtException | IllegalArgumentException ex) {
      throw new JWTException("Invalid token: " + ex.getMessage(), ex);
    }
    JWTClaimSet set = new JWTClaimSet();
    for (Map.Entry<String, Object> entry : claims.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof Date) value = ((Date) value).getTime() / 1000L;
      if (value instanceof Collection && ((Collection<?>) value).size() == 1)
        value = ((Collection<?>) value).iterator().next();
      if (value instanceof Number) set.add(new JWTClaim(entry.getKey(), ((Number) value).longValue()));
      else set.add(new JWTClaim(entry.getKey(), String.valueOf(value)));
    }
    return set;
  }
}
