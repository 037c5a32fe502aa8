package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A token that can be used to protect against CSRF.
 *
 */
public final class AntiCSRFToken {

  private static final String KEY_ALIAS = "csrf-gcm";

  /**
   * The session id.
   */
  private final String sessionId;

  /**
   * Creates a new CSRF token with the specified session ID.
   *
   * <p>Use {@link #generateToken()} to create the encrypted token.
   *
   * @param sessionId The session ID to encrypt.
   */
  private AntiCSRFToken(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Returns the session ID of this token.
   *
   * @return the session ID of this token.
   */
  public String sessionId() {
    return this.sessionId;
  }

  /**
   * Generates the CSRF token.
   *
   * @return a base-64 (URL) encrypted token of the session ID.
   */
  public String generateToken() {
    return GCM.encryptSilently(KEY_ALIAS, this.sessionId, BinaryFormat.BASE_64_URL);
  }


  // Static methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Generates the CSRF token.
   *
   * @return a base-64 (URL) encrypted token of the specified session ID.
   */
  public static String generateToken(String sessionId) {
    AntiCSRFToken token = new AntiCSRFToken(sessionId);
    return token.generateToken();
  }

  /**
   * Parses the specified token and returns the encrypted object if successful.
   *
   * <p>This method will not throw an exception and will return <code>null</code> if
   * the token is not valid or could not be decoded.
   *
   * @param token The base-64 encrypted token.
   *
   * @return the CSRF token if successfully parsed; <code>null</code> otherwise.
   */
  public static @Nullable AntiCSRFToken parse(String token) {
    String sessionId = GCM.decryptSilently(KEY_ALIAS, token, BinaryFormat.BASE_64_URL);
    if (sessionId != null)
      return new AntiCSRFToken(sessionId);
    return null;
  }

}
