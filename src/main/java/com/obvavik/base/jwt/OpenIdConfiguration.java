package com.obvavik.base.jwt;

import com.obvavik.common.net.URLCoder;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Configuration parsed from OpenID configuration (property list).
 *
 * <p>Generally this is sent by the authority server at a particular well known url
 * and gives a list of configuration values, for example a reference to the JWKS URI,
 * which can then be used to request further information, for example a list of fingerprints...
 *
 * <p>The instances of this class are immutable.
 *
 */
public final class OpenIdConfiguration {

  private static final String WELL_KNOWN_OPENID_CONFIGURATION = "/.well-known/openid-configuration";

  private final Map<String, Object> config;

  OpenIdConfiguration(Map<String, Object> config) {
    this.config = config;
  }

  /**
   * @param key the config element
   * 
   * @return Value for the specified config element.
   */
  public Object getValue(String key) {
    return this.config.get(key);
  }

  /**
   * @return The URI to JWKS for the configuration.
   */
  public String getJwksUri() {
    Object value = this.config.get("jwks_uri");
    if (value != null) {
      return value.toString();
    }
    return null;
  }

  /**
   * Load configuration for given authority URL.
   * 
   * @param authorityUrl The URL of the authority (issuer)
   * 
   * @return parsed {@link OpenIdConfiguration}
   * 
   * @throws JWTException If the configuration could not be loaded.
   */
  public static OpenIdConfiguration load(String authorityUrl) throws JWTException {
    return loadFromURL(urlForAuthority(authorityUrl, null));
  }

  /**
   * Load configuration for Microsoft's authority URL.
   * 
   * @param authorityUrl The URL of the authority (issuer)
   * @param appid        Application ID for OAuth configuration
   * 
   * @return parsed {@link OpenIdConfiguration}
   * 
   * @throws JWTException If the configuration could not be loaded.
   */
  public static OpenIdConfiguration loadMicrosoft(String authorityUrl, String appid) throws JWTException {
    return loadFromURL(urlForAuthority(authorityUrl, appid));
  }

  /**
   * Load and parse the configuration from the specified URL.
   *
   * @param url The URL of the OpenID configuration.
   * @return parsed {@link OpenIdConfiguration}
   * @throws JWTException If the configuration could not be loaded.
   */
  private static OpenIdConfiguration loadFromURL(URL url) throws JWTException {
    org.slf4j.LoggerFactory.getLogger(OpenIdConfiguration.class).info("Loading OpenID configuration from {}", url);
    try {
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      if (connection.getResponseCode() != 200) {
        throw new JWTException("Unable to load openid-configuration from "+url+": HTTP "+connection.getResponseCode());
      }
      return parse(connection.getInputStream());
    } catch (IOException ex) {
      throw new JWTException("Unable to load openid-configuration from "+url, ex);
    }
  }

  private static URL urlForAuthority(String authorityUrl, String appid) {
    String url = authorityUrl + WELL_KNOWN_OPENID_CONFIGURATION;
    if (appid != null) {
      url = url +"?appid="+URLCoder.encode(appid);
    }
    try {
      URI uri = new URI(url).normalize();
      return uri.toURL();
    } catch (MalformedURLException | URISyntaxException ex) {
      throw new IllegalArgumentException("Invalid jwks uri", ex);
    }
  }

  /**
   * Parse an OpenID configuration from the specified stream.
   *
   * @param in The stream of the JSON configuration.
   *
   * @return parsed {@link OpenIdConfiguration}
   */
  static OpenIdConfiguration parse(InputStream in) {
    Map<String, Object> config = new HashMap<>();
    JsonParser.Event event = null;
    String name = null;
    List<Object> array = null;
    try (JsonParser parser = Json.createParser(in)) {
      while (parser.hasNext()) {
        event = parser.next();
        switch (event) {
          case END_ARRAY:
            config.put(name, array);
            array = null;
            continue;
          case START_ARRAY:
            array = new ArrayList<>();
            continue;
          case KEY_NAME:
            name = parser.getString();
            continue;
          case VALUE_STRING:
            if (array != null) array.add(parser.getString());
            else config.put(name, parser.getString());
            continue;
          case VALUE_NUMBER:
            if (array != null) array.add(parser.getLong());
            else config.put(name, parser.getLong());
            continue;
          case VALUE_TRUE:
            if (array != null) array.add(true);
            else config.put(name, true);
            continue;
          case VALUE_FALSE:
            if (array != null) array.add(false);
            else config.put(name, false);
          default:
        }
      }
    }
    return new OpenIdConfiguration(config);
  }

}
