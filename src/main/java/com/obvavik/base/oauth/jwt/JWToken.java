package com.obvavik.base.oauth.jwt;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A signed JSON Web Token in its compact form.
 */
@NonNullByDefault
public abstract class JWToken {

  private final String token;

  /**
   * @param token The token in its compact form.
   */
  protected JWToken(String token) {
    this.token = token;
  }

  /**
   * @return The token in its compact form.
   */
  public String token() {
    return this.token;
  }

  /**
   * Checks the signature of the token and returns its claims.
   *
   * @param key The shared secret.
   * @return The claims of the token.
   * @throws JWTException If the token is malformed, expired or not signed with this key.
   */
  public abstract JWTClaimSet toClaimSet(byte[] key) throws JWTException;
}
