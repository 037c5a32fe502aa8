package com.obvavik.base.oauth.jwt;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Signs claims with a shared secret into a compact JSON Web Token (JWS).
 */
@NonNullByDefault
public final class JWTSigner {

  private final byte[] key;

  /**
   * @param key The shared secret.
   */
  public JWTSigner(byte[] key) {
    this.key = key.clone();
  }

  /**
   * @param claims    The claims.
   * @param algorithm The HMAC algorithm.
   * @return The signed token in its compact form.
   * @throws io.jsonwebtoken.security.WeakKeyException If the secret is too short for the algorithm.
   */
  public String sign(JWTClaimSet claims, JWTAlgorithm algorithm) {
    JwtBuilder builder = Jwts.builder();
    for (JWTClaim claim : claims.claims()) {
      builder.claim(claim.name(), claim.value());
    }
    return builder.signWith(new SecretKeySpec(this.key, algorithm.jcaName()), algorithm.algorithm()).compact();
  }
}
