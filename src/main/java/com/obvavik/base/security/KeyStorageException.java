package com.obvavik.base.security;

import java.security.GeneralSecurityException;

/**
 * Thrown when a secret key cannot be loaded from, created in or saved to the key storage.
 */
public final class KeyStorageException extends GeneralSecurityException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason for the error.
   */
  public KeyStorageException(String message) {
    super(message);
  }

  /**
   * @param message The reason for the error.
   * @param cause   The underlying exception.
   */
  public KeyStorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
