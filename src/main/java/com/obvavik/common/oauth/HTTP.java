package com.obvavik.common.oauth;

import com.obvavik.common.util.Base64;

import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the HTTP authorization header (RFC 9110): its scheme, basic credentials (RFC 7617) and bearer
 * tokens (RFC 6750).
 */
@NonNullByDefault
public final class HTTP {

  /**
   * HTTP headers, named as sent.
   */
  public enum Header {

    /** The header carrying the credentials of the client. */
    Authorization

  }

  /**
   * Credentials of the "Basic" authentication scheme.
   *
   * @param username The user name (or client ID)
   * @param password The password (or client secret)
   */
  public record BasicCredentials(String username, String password) {}

  private HTTP() {}

  /**
   * Returns the authentication scheme of an authorization header, such as "Basic" or "Bearer", as sent.
   *
   * @param header The value of the authorization header
   * @return the scheme or <code>null</code> if the header is missing or blank
   */
  public static @Nullable String getAuthScheme(@Nullable String header) {
    if (header == null || header.isBlank()) return null;
    String value = header.trim();
    int space = value.indexOf(' ');
    return space < 0 ? value : value.substring(0, space);
  }

  /**
   * Decodes the credentials of a "Basic" authorization header: <code>Basic base64(username:password)</code>.
   *
   * @param header The value of the authorization header
   * @return the credentials or <code>null</code> if the header is missing, of another scheme or malformed
   */
  public static @Nullable BasicCredentials getBasicCredentials(@Nullable String header) {
    String credentials = getCredentials(header, "Basic");
    if (credentials == null) return null;
    try {
      String pair = Base64.decode(credentials, StandardCharsets.UTF_8);
      int colon = pair.indexOf(':');
      return colon < 0 ? null : new BasicCredentials(pair.substring(0, colon), pair.substring(colon + 1));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Returns the token of a "Bearer" authorization header.
   *
   * @param header The value of the authorization header
   * @return the token or <code>null</code> if the header is missing or of another scheme
   */
  public static @Nullable String getBearerToken(@Nullable String header) {
    return getCredentials(header, "Bearer");
  }

  private static @Nullable String getCredentials(@Nullable String header, String scheme) {
    if (header == null || !scheme.equalsIgnoreCase(getAuthScheme(header))) return null;
    String credentials = header.trim().substring(scheme.length()).trim();
    return credentials.isEmpty() ? null : credentials;
  }

}
