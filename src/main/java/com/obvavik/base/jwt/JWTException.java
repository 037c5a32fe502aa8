package com.obvavik.base.jwt;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Thrown when an ID token's signing key or issuer configuration cannot be obtained.
 */
@NonNullByDefault
public final class JWTException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason for the error.
   */
  public JWTException(String message) {
    super(message);
  }

  /**
   * @param message The reason for the error.
   * @param cause   The underlying exception.
   */
  public JWTException(String message, Throwable cause) {
    super(message, cause);
  }
}
