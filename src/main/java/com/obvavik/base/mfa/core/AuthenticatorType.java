package com.obvavik.base.mfa.core;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Enumerates the different authentication methods supported by this library.
 */
public enum AuthenticatorType {

  EMAIL_OTP,
  SMS_OTP,
  TOTP,
  RECOVERY,
  WEBAUTHN;

  /**
   * @return Identifier for this method.
   */
  public String id() {
    return this.name().toLowerCase().replace('_', '-');
  }

  /**
   * @param type The authenticator type id
   *
   * @return The authenticator type that corresponds to the specified identifier,
   *         or {@code null} if no authenticator corresponds.
   */
  public static @Nullable AuthenticatorType fromId(String type) {
    for (AuthenticatorType t : values()) {
      if (t.id().equals(type))
        return t;
    }

    return null;
  }

}
