package com.obvavik.base.oauth.jwt;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.MacAlgorithm;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The HMAC algorithms for signing JSON Web Tokens with a shared secret (RFC 7518, section 3.2).
 *
 * <p>The secret must be at least as long as the hash: 32 or 64 bytes.
 */
@NonNullByDefault
public enum JWTAlgorithm {

  /** HMAC using SHA-256. */
  HS256(Jwts.SIG.HS256, "HmacSHA256"),

  /** HMAC using SHA-512. */
  HS512(Jwts.SIG.HS512, "HmacSHA512");

  private final MacAlgorithm algorithm;

  private final String jcaName;

  JWTAlgorithm(MacAlgorithm algorithm, String jcaName) {
    this.algorithm = algorithm;
    this.jcaName = jcaName;
  }

  /**
   * @return The jjwt algorithm.
   */
  MacAlgorithm algorithm() {
    return this.algorithm;
  }

  /**
   * @return The Java name of the HMAC algorithm.
   */
  String jcaName() {
    return this.jcaName;
  }
}
