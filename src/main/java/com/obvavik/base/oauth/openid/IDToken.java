package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaim;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.jwt.JWTException;
import com.obvavik.base.oauth.jwt.JWTSigner;
import com.obvavik.base.oauth.jwt.JWTVerifier;
import com.obvavik.base.oauth.jwt.JWToken;

/**
 * The ID Token is represented by a JWT
 */
public final class IDToken extends JWToken {

  /**
   * Creates a new ID Token for the specified string
   * @param token The token as a string
   */
  public IDToken(String token) {
    super(token);
  }

  @Override
  public JWTClaimSet toClaimSet(byte[] key) throws JWTException {
    JWTVerifier verifier = new JWTVerifier(key);
    return verifier.verify(token());
  }

  /**
   * The ID Token builder, is used to build the ID Token
   */
  public static final class Builder {

    /**
     * List of required claims.
     */
    private static final JWTClaim.Registered[] REQUIRED = new JWTClaim.Registered[] {
      JWTClaim.Registered.iss, JWTClaim.Registered.sub, JWTClaim.Registered.aud,
      JWTClaim.Registered.exp, JWTClaim.Registered.iat
    };

    /**
     * The underlying set of claims.
     */
    private final JWTClaimSet _claims;

    /**
     * Creates a new ID Token builder.
     */
    public Builder() {
      this._claims = new JWTClaimSet();
    }

    /**
     * Creates a new ID Token builder for the specified claims.
     *
     * @param claims The set of claims.
     */
    public Builder(JWTClaimSet claims) {
      this._claims = claims;
    }

    /**
     * Set the value of the registered "iss" claim.
     *
     * @param issuer The issuer.
     * @return the builder
     */
    public Builder iss(String issuer) {
      this._claims.add(new JWTClaim(JWTClaim.Registered.iss, issuer));
      return this;
    }

    /**
     * Sets the value of the registered "sub" claim.
     *
     * @param subject The "sub" value.
     * @return the builder
     */
    public Builder sub(String subject) {
      this._claims.add(new JWTClaim(JWTClaim.Registered.sub, subject));
      return this;
    }

    /**
     * Sets the value of the registered "aud" claim.
     *
     * @param audience The audience.
     * @return the builder
     */
    public Builder aud(String audience) {
      this._claims.add(new JWTClaim(JWTClaim.Registered.aud, audience));
      return this;
    }

    /**
     * Sets the value of the registered "exp" claim.
     *
     * @param expiration The Unix timestamp, in seconds.
     * @return the builder
     */
    public Builder exp(long expiration) {
      this._claims.add(new JWTClaim(JWTClaim.Registered.exp, expiration));
      return this;
    }

    /**
     * Sets the value of the registered "iat" claim.
     *
     * @param issued The Unix timestamp, in seconds.
     * @return the builder
     */
    public Builder iat(long issued) {
      this._claims.add(new JWTClaim(JWTClaim.Registered.iat, issued));
      return this;
    }

    /**
     * The time when the <code>End-User</code> authentication occurred.
     * Its value is a JSON <code>number</code> representing the number of seconds from
     * 1970-01-01T0:0:0Z as measured in UTC until the date/time.
     *
     * @param authtime The user authentication time, in seconds.
     * @return the builder
     */
    public Builder authtime(long authtime) {
      this._claims.add(new JWTClaim("auth_time", authtime));
      return this;
    }

    /**
     * The nonce is used to identify the request.
     *
     * @param nonce The nonce.
     * @return the builder
     */
    public Builder nonce(String nonce) {
      this._claims.add(new JWTClaim("nonce", nonce));
      return this;
    }

    /**
     * Authentication Context Class Reference (optional).
     *
     * @param acr The acr string.
     * @return the builder
     */
    public Builder acr(String acr) {
      this._claims.add(new JWTClaim("acr", acr));
      return this;
    }

    /**
     * Authentication Methods References (optional).
     *
     * @param amr The amr string.
     * @return the builder
     */
    public Builder amr(String amr) {
      this._claims.add(new JWTClaim("amr", amr));
      return this;
    }

    /**
     * Authorised party (optional).
     *
     * @param azp The azp string.
     * @return the builder
     */
    public Builder azp(String azp) {
      this._claims.add(new JWTClaim("azp", azp));
      return this;
    }

    /**
     * Builds an ID Token with the specified algorithm and secret key.
     *
     * @param algorithm The JWT algorithm.
     * @param key       The secret key.
     *
     * @return The ID Token.
     */
    public IDToken build(JWTAlgorithm algorithm, byte[] key) {
      if (!this._claims.has(JWTClaim.Registered.iat))
        // The issue time is expressed in seconds rather than milliseconds
        this._claims.add(new JWTClaim(JWTClaim.Registered.iat, System.currentTimeMillis() / 1_000L));

      for (JWTClaim.Registered claim : Builder.REQUIRED) {
        if (!this._claims.has(claim))
          throw new IllegalStateException(
              String.format("Missing required claim '%s'", claim.name()));
      }

      JWTSigner signer = new JWTSigner(key);
      return new IDToken(signer.sign(this._claims, algorithm));
    }

  }
}
