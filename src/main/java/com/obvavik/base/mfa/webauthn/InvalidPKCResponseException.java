/*
 * Checked exception carrying only a message, with no underlying cause.
 */
package com.obvavik.base.mfa.webauthn;

public class InvalidPKCResponseException extends Exception {

  public InvalidPKCResponseException(String message) {
    super(message);
  }
}
