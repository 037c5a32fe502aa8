package com.obvavik.base.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.LocatorAdapter;

import com.obvavik.base.security.SecurityUtils;

import java.security.Key;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates key to a token using the token's claims. Ultimately
 * we need to be able to look-up from the token's issuer the
 * JWKS URI so that we send requests to validate the token.
 * 
 * <p>To do this:
 * <ol>
 *   <li>Outlook</li>
 *   <ol>
 *     <li>Get public endpoint from hard coded values, e.g https://login.microsoftonline.com/consumers/.well-known/openid-configuration</li>
 *     <li>Get jwks_uri from json response. e.g https://login.microsoftonline.com/consumers/discovery/v2.0/keys</li>
 *     <li>request jwks_uri</li>
 *   </ol>
 *   <li>Google</li>
 *   <ol>
 *     <li>Get public endpoint too hard coded, e.g https://accounts.google.com/.well-known/openid-configuration</li>
 *     <li>Get jwks_uri from json response. e.g https://www.googleapis.com/oauth2/v3/certs</li>
 *     <li>request jwks_uri</li>
 *   </ol>
 * </ol>
 */
final class KeyLocator extends LocatorAdapter<Key> {

  private final static Logger LOGGER = LoggerFactory.getLogger(KeyLocator.class);
  
  private final static Map<String, JWKS> CACHE = new Hashtable<>();

  private final Claims claims;

  public KeyLocator(Claims claims) {
    this.claims = claims;
  }
  
  @Override
  public Key locate(JwsHeader header) {

    String keyId = header.getKeyId();
    String authorityUrl = toAuthorityUrl(this.claims);

    try {
      if (!isConfiguredIssuer(this.claims)) {
        throw new JWTException("Unsupported issuer "+this.claims.getIssuer());
      }
      JWKS jwks = CACHE.get(authorityUrl);
      if (jwks == null || jwks.hasExpired()) {

        OpenIdConfiguration config;
        if (authorityUrl.startsWith("https://login.microsoftonline.com")) {
          String appid = claims.get("aid", String.class);
          config = OpenIdConfiguration.loadMicrosoft(authorityUrl, appid);
        } else {
          config = OpenIdConfiguration.load(authorityUrl);
        }
        String uri = config.getJwksUri();

        jwks = JWKS.load(uri);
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
