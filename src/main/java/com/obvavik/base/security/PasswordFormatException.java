package com.obvavik.base.security;

/**
 * Thrown when a password algorithm code or a stored password does not match a known format.
 */
public final class PasswordFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The reason the format is invalid.
   */
  public PasswordFormatException(String message) {
    super(message);
  }
}
