package com.obvavik.base.oauth.jwt;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when a JSON Web Token is malformed, expired or not signed with the expected key.
 */
@NonNullByDefault
public final class JWTException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason for the error.
   * @param cause   The underlying exception.
   */
  public JWTException(String message, Throwable cause) {
    // The cause is kept so the underlying parsing or signature failure shows in traces.
    super(message, cause);
  }
}
