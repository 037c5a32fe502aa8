package com.obvavik.base.jwt;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * JWKS representation with configuration to load JWKS from server.
 *
 */
public final class JWKS {

  private final Map<String, JSONWebKey> _keys = new HashMap<>();
  final long _expires;

  JWKS(List<JSONWebKey> keys, long expires) {
    this._expires = expires;
    for (JSONWebKey key : keys) {
      this._keys.put(key.getKeyId(), key);
    }
  }

  /**
   * @param keyId the key identifier to lookup..
   * 
   * @return The JSONWebKey specified by keyId
   */
  public JSONWebKey getKey(String keyId) {
    return this._keys.get(keyId);
  }

  public Set<String> keyIds() {
    return this._keys.keySet();
  }

  public Collection<JSONWebKey> keys() {
    return this._keys.values();
  }
  
  /**
   * @return Whether this JWKS has expired.
   */
  public boolean hasExpired() {
    return this._expires < System.currentTimeMillis();
  }
  
  public static JWKS load(String url) throws JWTException {
    try {
      URI uri = new URI(url).normalize();
      org.slf4j.LoggerFactory.getLogger(JWKS.class).info("Loading JWKS from {}", url);
      HttpURLConnection connection = (HttpURLConnection)uri.toURL().openConnection();
      if (connection.getResponseCode() != 200) {
        throw new JWTException("Unable to parse JWKS from "+url+" HTTP "+connection.getResponseCode());
      }
      long expires = getExpires(connection);
      List<JSONWebKey> keys = parse(connection.getInputStream());
      return new JWKS(keys, expires);
    } catch (ParseException ex) {
      throw new JWTException("Unable to parse JWKS from "+url, ex);
    } catch (IOException | URISyntaxException ex) {
      throw new JWTException("Unable to load JWKS from "+url, ex);
    }
  }

  
  /**
   * Parse a JWKS (JSON Web Key Set) from the specified stream.
   *
   * @param in A stream of a JWKS response.
   *
   * @return List of keys parsed.
   *
   * @throws ParseException If the data returned was not valid.
   */
  static List<JSONWebKey> parse(InputStream in) throws ParseException {
    List<JSONWebKey> keys = null;
    String name = null;
    List<String> array = null;

    JSONWebKey key = null;
    try (JsonParser parser = Json.createParser(in)) {
      while (parser.hasNext()) {
        JsonParser.Event event = parser.next();
        switch (event) {
          case END_ARRAY:
            if (key != null && "x5c".equals(name)) {
              key.setX509CertificateChain(array);
            }
            array = null;
            continue;
          case START_ARRAY:
            if ("keys".equals(name)) {
              keys = new ArrayList<>();
            } else {
              array = new ArrayList<>();
            }
            continue;
          case START_OBJECT:
            if (key == null) {
              key = new JSONWebKey();
            }
            continue;
          case END_OBJECT:
            if (key != null) {
              keys.add(key);
              key = null;
            }
            continue;
          case KEY_NAME:
            name = parser.getString();
            continue;
          case VALUE_STRING:
            if (key != null) {
              updateKey(key, name, parser.getString());
              if (array != null) {
                array.add(parser.getString());
              }
            }
            continue;
          default:
        }

      }
    }
    return keys;
  }

  /**
   * Update a JSONWebKey given a JSON name-value pair.
   *
   * @param key   The key to be updated.
   * @param name  The key name.
   * @param value The key value.
   */
  private static void updateKey(JSONWebKey key, String name, String value) {
    if ("kty".equals(name)) {
      key.setKeyType(value);
    } else if ("use".equals(name)) {
      key.setUse(value);
    } else if ("kid".equals(name)) {
      key.setKeyId(value);
    } else if ("x5u".equals(name)) {
      key.setX509Uri(value);
    } else if ("x5t".equals(name)) {
      key.setX509Thumbnail(value);
    } else if ("n".equals(name)) {
      key.setN(value);
    } else if ("e".equals(name)) {
      key.setE(value);
    } else if ("x".equals(name)) {
      key.setX(value);
    } else if ("y".equals(name)) {
      key.setY(value);
    } else if ("crv".equals(name)) {
      key.setCurve(value);
    }
  }
  /**
   * Gets the expires value from a connection taking into account the following headers:
   *
   * <ul>
   *   <li>{@code Cache-Control} max-age value should be given in seconds</li>
   *   <li>{@code Expires} value should be given as an http date</li>
   * </ul>
   *
   * <p>If both values exist, the {@code max-age} takes precedence
   *
   * @param connection The HTTP connection to read the headers from.
   * @return the expiry
   */
  private static long getExpires(HttpURLConnection connection) {
    // First get max age as that takes precedence
    String cacheControl = connection.getHeaderField("Cache-Control");
    if (cacheControl != null) {
      Matcher m = Pattern.compile("max-age=(\\d+)").matcher(cacheControl);
      if (m.find()) {
        long maxAgeSeconds = Long.parseLong(m.group(1));
        return System.currentTimeMillis() + (maxAgeSeconds * 1000);
      }
    }
    // No max age try expires
    return connection.getHeaderFieldDate("Expires", 0L);
  }
}
