/*
 * Computes an HMAC-SHA256 over a string's UTF-8 bytes and returns it encoded by the caller's
 * BinaryFormat. The key is passed in directly or looked up by alias in the KeyStorage singleton,
 * and the alias forms hand off to the key forms. The silent variants wrap the throwing ones, log a
 * warning and return null instead of propagating.
 */
package com.obvavik.base.security;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.obvavik.common.util.BinaryFormat;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to compute HMAC digests.
 */
public final class HMAC {

  /**
   * Logger to use.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HMAC.class);

  /**
   * The Java name for the HMAC algorithm used by this library
   */
  private static final String HMAC_ALGORITHM = "HmacSHA256";

  private HMAC() {}

  public static String digest(String keyAlias, String value, BinaryFormat format) throws KeyStorageException, DigestException {
    SecretKey key = KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.HMAC_SHA_256);
    return digest(key, value, format);
  }

  public static String digest(Key key, String value, BinaryFormat format) throws DigestException {
    try {
      // A new Mac is built per call, so no instance is shared between threads.
      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(key);
      // Encoding as UTF-8 keeps the digest independent of the platform's default charset.
      byte[] bytes = mac.doFinal(value.getBytes(UTF_8));
      return format.encode(bytes);
    } catch (GeneralSecurityException ex) {
      throw new DigestException("Unable to generate digest", ex);
    }
  }

  public static @Nullable String digestSilently(String keyAlias, String value, BinaryFormat format) {
    try {
      return digest(keyAlias, value, format);
    } catch (GeneralSecurityException ex) {
      // Only the message is logged, not the stack trace, and the caller must check for null.
      LOGGER.warn("Unable to generate digest: {}", ex.getMessage());
      return null;
    }
  }

  public static @Nullable String digestSilently(Key key, String value, BinaryFormat format) {
    try {
      return digest(key, value, format);
    } catch (DigestException ex) {
      LOGGER.warn("Unable to generate digest: {}", ex.getMessage());
      return null;
    }
  }
}
