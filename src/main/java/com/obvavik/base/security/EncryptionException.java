package com.obvavik.base.security;

import java.security.GeneralSecurityException;

/**
 * Thrown when a message cannot be encrypted or decrypted.
 */
public final class EncryptionException extends GeneralSecurityException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason for the error.
   */
  public EncryptionException(String message) {
    super(message);
  }

  /**
   * @param message The reason for the error.
   * @param cause   The underlying exception.
   */
  public EncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
