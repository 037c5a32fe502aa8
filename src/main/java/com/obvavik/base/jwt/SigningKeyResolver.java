/*
 * Supplies the public key used to check a JWT signature, taken from the issuer's published key
 * set. The issuer claim is turned into an https authority URL and checked against the identity
 * configuration. The key set is found through the issuer's OpenID configuration and cached per
 * authority URL until it reports itself expired. The key is then chosen by the header's key id,
 * and any lookup failure is logged and gives null.
 */
package com.obvavik.base.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import com.obvavik.base.security.SecurityUtils;

import java.security.Key;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the signing key used to sign the JWT token.
 *
 */
@Deprecated
final class SigningKeyResolver extends SigningKeyResolverAdapter {

  private final static Logger LOGGER = LoggerFactory.getLogger(SigningKeyResolver.class);

  /**
   * Shared by all resolver instances and keyed by authority URL; Hashtable synchronises each
   * individual get and put.
   */
  private final static Map<String, JWKS> CACHE = new Hashtable<>();

  @Override
  public Key resolveSigningKey(JwsHeader header, Claims claims) {

    String keyId = header.getKeyId();
    String authorityUrl = toAuthorityUrl(claims);

    try {
      // The issuer is checked before any configuration or key set is loaded.
      if (!isConfiguredIssuer(claims)) {
        throw new JWTException("Unsupported issuer "+claims.getIssuer());
      }
      JWKS jwks = CACHE.get(authorityUrl);
      if (jwks == null || jwks.hasExpired()) {

        OpenIdConfiguration config;
        // For this authority, the `aid` claim is also passed to the configuration loader.
        if (authorityUrl.startsWith("https://login.microsoftonline.com")) {
          String appid = (String) claims.get("aid", String.class);
          config = OpenIdConfiguration.loadMicrosoft(authorityUrl, appid);
        } else {
          config = OpenIdConfiguration.load(authorityUrl);
        }
        String uri = config.getJwksUri();

        jwks = JWKS.load(uri);
        // A freshly loaded key set replaces any expired entry for the same authority.
        CACHE.put(authorityUrl, jwks);
      }

      JSONWebKey jwk = jwks.getKey(keyId);
      if (jwk == null) {
        throw new JWTException("Unable to find "+keyId);
      }

      return jwk.toPublicKey();
    
    } catch (JWTException ex) {
      LOGGER.warn(ex.getMessage(), ex);
    }
    
    // Failed to locate a key
    return null;
  }

  private static String toAuthorityUrl(Claims claims) {
    String issuer = claims.getIssuer();
    return issuer.startsWith("https://")? issuer : "https://"+issuer;
  }

  private static boolean isConfiguredIssuer(Claims claims) {
    return !SecurityUtils.getIdentityConfig()
        .filterExternalProviders(claims.getIssuer(), claims.getAudience()).isEmpty();
  }

}
