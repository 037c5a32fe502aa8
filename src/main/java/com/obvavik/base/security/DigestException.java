package com.obvavik.base.security;

import java.security.GeneralSecurityException;

/**
 * A security exception thrown when an issue occurs while trying to generate, parse or verify a digest.
 */
public class DigestException extends GeneralSecurityException {

  /**
   * Generate a digest exception with the specified message and cause.
   *
   * @param message The message for the error.
   * @param cause   The cause of the exception.
   */
  public DigestException(String message, Throwable cause) {
    super(message, cause);
  }
}
