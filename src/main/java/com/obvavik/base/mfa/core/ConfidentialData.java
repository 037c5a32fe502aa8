package com.obvavik.base.mfa.core;

import com.obvavik.base.security.GCM;
import com.obvavik.db.model.Authenticator;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Manages the confidential data stored for a second factor.
 */
public final class ConfidentialData {

  /**
   * The alias to use for the secret key
   */
  private static final String KEY_ALIAS = "auth-data";

  /**
   * Private constructor.
   */
  private ConfidentialData() {}

  /**
   * Encrypt the specified data.
   *
   * @param data The data.
   *
   * @return the encrypted data.
   */
  public static byte @Nullable [] encrypt(final String data) {
    return GCM.encryptSilently(KEY_ALIAS, data);
  }

  /**
   * Decrypt the specified data.
   *
   * @param data The data.
   *
   * @return The decrypted data.
   */
  public static @Nullable String decrypt(final byte[] data) {
    return GCM.decryptSilently(KEY_ALIAS, data);
  }

  /**
   * Returns the decrypted data for this authenticator.
   *
   * @return the data or {@code null} if none.
   */
  public static @Nullable String getData(final Authenticator authenticator) {
    final byte[] data = authenticator.getConfidentialData();
    if (data == null) return null;
    return decrypt(data);
  }

  /**
   * Set the confidential data for this authenticator
   *
   * @param data The data.
   */
  public static void setData(final Authenticator authenticator, final @Nullable String data) {
    authenticator.setConfidentialData(data != null ? encrypt(data) : null);
  }

  /**
   * Returns the confidential data for this authenticator masked.
   *
   * <p>If not verified, returns the unmasked data.
   *
   * @return the masked data or an empty string if none.
   */
  public static String maskData(final Authenticator authenticator) {
    final String data = getData(authenticator);
    if (data == null) return "";
    if (!authenticator.isVerified()) return data;
    return data.replaceAll(".(?=.{4})", "*");
  }

}
