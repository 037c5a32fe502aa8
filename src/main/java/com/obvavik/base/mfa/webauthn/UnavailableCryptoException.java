/*
 * Checked exception wrapping a GeneralSecurityException as its cause alongside a descriptive
 * message.
 */
package com.obvavik.base.mfa.webauthn;

import java.security.GeneralSecurityException;

public class UnavailableCryptoException extends Exception {
  public UnavailableCryptoException(String message, GeneralSecurityException cause) {
    super(message, cause);
  }
}
