package com.obvavik.base.security;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.obvavik.common.util.BinaryFormat;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to encrypt and decrypt messages using the GCM mode.
 */
public final class GCM {

  /**
   * Logger to use.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GCM.class);

  /**
   * GCM encryption mode.
   */
  private static final String AES_GCM_CIPHER = "AES/GCM/NoPadding";

  /**
   * Nonce length, in bytes
   */
  private static final int GCM_NONCE_LENGTH = 12;

  /**
   * Length of authentication tag, in bytes.
   */
  private static final int GCM_TAG_LENGTH = 16;

  /**
   * A reliable secure-random implementation.
   */
  private static final Random SR;
  static {
    Random sr;
    try {
      // Drawing bytes before setSeed makes the SHA1PRNG generator seed itself first, so the nano
      // time is added to that seed instead of replacing it and fixing the output sequence.
      sr = SecureRandom.getInstance("SHA1PRNG");
      sr.nextBytes(new byte[GCM_NONCE_LENGTH]);
      sr.setSeed(System.nanoTime());
    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Reverting to default secure random generator due to {}", ex.getMessage(), ex);
      // This fallback runs only when SHA1PRNG is unavailable; encryption keeps working with the
      // platform's default generator.
      sr = new SecureRandom();
    }
    SR = sr;
  }

  private GCM() {}

  /**
   * The result is the 12-byte nonce, then the cipher text, then the 16-byte tag. A 5-byte input
   * gives 12 + 5 + 16 = 33 bytes, and every call uses a fresh random nonce.
   */
  public static byte[] encrypt(String keyAlias, byte[] data) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    return doEncrypt(key, data, null);
  }

  /**
   * Silent variants return null instead of throwing when the key or encryption fails.
   */
  public static byte @Nullable [] encryptSilently(String keyAlias, byte[] data) {
    SecretKey key = getKeySilently(keyAlias);
    return doEncryptSilently(key, data, null);
  }

  public static byte[] encrypt(String keyAlias, String data) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    return doEncrypt(key, data, null);
  }

  public static byte @Nullable [] encryptSilently(String keyAlias, String data) {
    SecretKey key = getKeySilently(keyAlias);
    return doEncryptSilently(key, data.getBytes(UTF_8), null);
  }

  public static String encrypt(String keyAlias, String message, BinaryFormat format) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    byte[] encrypted = doEncrypt(key, message, null);
    return format.encode(encrypted);
  }

  public static @Nullable String encryptSilently(String keyAlias, String message, BinaryFormat format) {
    SecretKey key = getKeySilently(keyAlias);
    byte[] encrypted = doEncryptSilently(key, message.getBytes(UTF_8), null);
    // A null from encryption is passed on rather than encoded.
    return encrypted != null ? format.encode(encrypted): null;
  }

  public static String encrypt(String keyAlias, String message, String authenticated, BinaryFormat format) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    byte[] encrypted = doEncrypt(key, message, authenticated);
    return format.encode(encrypted);
  }

  public static @Nullable String encryptSilently(String keyAlias, String message, String authenticated, BinaryFormat format) {
    SecretKey key = getKeySilently(keyAlias);
    byte[] encrypted = doEncryptSilently(key, message.getBytes(UTF_8), authenticated);
    return encrypted != null ? format.encode(encrypted): null;
  }

  public static byte[] decryptData(String keyAlias, byte[] data) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    return doDecrypt(key, data, null);
  }

  public static byte @Nullable [] decryptDataSilently(String keyAlias, byte[] bytes) {
    SecretKey key = getKeySilently(keyAlias);
    return doDecryptSilently(key, bytes, null);
  }

  public static String decrypt(String keyAlias, byte[] bytes) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    return doDecryptString(key, bytes, null);
  }

  public static @Nullable String decryptSilently(String keyAlias, byte[] bytes) {
    SecretKey key = getKeySilently(keyAlias);
    return doDecryptStringSilently(key, bytes, null);
  }

  public static String decrypt(String keyAlias, String message, BinaryFormat format) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    try {
      byte[] bytes = format.decode(message);
      return doDecryptString(key, bytes, null);
    } catch (IllegalArgumentException ex) {
      // Only decoding errors from the binary format are mapped here. Decryption failures arrive
      // already as EncryptionException.
      throw new EncryptionException("Message not matching binary format: " + message);
    }
  }

  /**
   * Bad encoding, a missing key and a failed tag check all give null, so callers cannot tell them
   * apart.
   */
  public static @Nullable String decryptSilently(String keyAlias, String message, BinaryFormat format) {
    SecretKey key = getKeySilently(keyAlias);
    try {
      byte[] bytes = format.decode(message);
      return doDecryptStringSilently(key, bytes, null);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  public static String decrypt(String keyAlias, String message, String authenticated, BinaryFormat format) throws KeyStorageException, EncryptionException {
    SecretKey key = getKey(keyAlias);
    try {
      byte[] bytes = format.decode(message);
      return doDecryptString(key, bytes, authenticated);
    } catch (IllegalArgumentException ex) {
      throw new EncryptionException("Message not matching binary format: " + message);
    }
  }

  public static @Nullable String decryptSilently(String keyAlias, String message, String authenticated, BinaryFormat format) {
    SecretKey key = getKeySilently(keyAlias);
    try {
      byte[] bytes = format.decode(message);
      return doDecryptStringSilently(key, bytes, authenticated);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Return the encryption key.
   *
   * @param keyAlias The key alias to use for encryption
   *
   * @return the encryption key for the specified alias.
   *
   * @throws KeyStorageException If unable to get the key
   */
  private static SecretKey getKey(String keyAlias) throws KeyStorageException {
    return KeyStorage.getInstance().getSecretKey(keyAlias, KeyStorage.KeyType.AES);
  }

  /**
   * Return the encryption key. No exceptions thrown.
   *
   * @param keyAlias The key alias to use for encryption
   *
   * @return the encryption key for the specified alias; <code>null</code> if not retrieved.
   */
  private static @Nullable SecretKey getKeySilently(String keyAlias) {
    return KeyStorage.getInstance().getSecretKeySilently(keyAlias, KeyStorage.KeyType.AES);
  }

  /**
   * Perform the encryption with the given key, plain text and additional authenticated data, if supplied.
   *
   * @param key  The key to use
   * @param message   The plain text message to encrypt
   * @param authenticated   The authenticated data (optional)
   *
   * @return The nonce followed by the encrypted message with the tag appended.
   *
   * @throws EncryptionException If an error occurred while trying to encrypt
   */
  private static byte[] doEncrypt(SecretKey key, String message, @Nullable String authenticated) throws EncryptionException {
    return doEncrypt(key, message.getBytes(UTF_8), authenticated);
  }

  /**
   * Perform the encryption with the given key, plain text and additional authenticated data, if supplied.
   *
   * @param key  The key to use
   * @param data   The plain text data to encrypt
   * @param authenticated   The authenticated data (optional)
   *
   * @return The nonce followed by the encrypted message with the tag appended.
   *
   * @throws EncryptionException If an error occurred while trying to encrypt
   */
  private static byte[] doEncrypt(SecretKey key, byte[] data, @Nullable String authenticated) throws EncryptionException {
    try {
      // Create the cipher
      Cipher cipher = Cipher.getInstance(AES_GCM_CIPHER);
      // Generate a new nonce, 12 bytes long
      byte[] nonce = newNonce();
      // Generate the spec
      GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, nonce);
      // Initialise the cipher for encryption
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      // Add authenticated data
      if (authenticated != null) {
        byte[] aad = authenticated.getBytes();
        cipher.updateAAD(aad);
      }
      // Perform encryption
      byte[] cipherText = cipher.doFinal(data);
      // Return the nonce plus cipher text
      return merge(nonce, cipherText);
    } catch (GeneralSecurityException ex) {
      throw new EncryptionException("Unable to encrypt message", ex);
    }
  }

  private static byte @Nullable [] doEncryptSilently(@Nullable SecretKey key, byte[] data, @Nullable String authenticated) {
    // A missing key yields null without logging. The getKeySilently call is left to report it.
    if (key == null) return null;
    try {
      // EncryptionException is caught here as a GeneralSecurityException, so every encryption
      // failure is logged and becomes null.
      return doEncrypt(key, data, authenticated);
    } catch (GeneralSecurityException ex) {
      LOGGER.warn("Unable to encrypt message: {}", ex.getMessage());
      return null;
    }
  }

  private static byte[] doDecrypt(SecretKey key, byte[] message, @Nullable String authenticated) throws EncryptionException {
    try {
      // A message must hold more than the 12-byte nonce. A message of 13 to 27 bytes passes this
      // check but is shorter than nonce plus 16-byte tag, so doFinal rejects it and it is wrapped
      // below.
      if (message.length <= GCM_NONCE_LENGTH) {
        throw new EncryptionException("Message too short, missing nonce: " + message.length + " bytes");
      }
      // Get the nonce from the message
      byte[] nonce = Arrays.copyOf(message, GCM_NONCE_LENGTH);
      // Get the cipher text from the message
      byte[] cipherText = Arrays.copyOfRange(message, GCM_NONCE_LENGTH, message.length);
      // Create cipher instance
      Cipher cipher = Cipher.getInstance(AES_GCM_CIPHER);
      // Create the spec
      GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, nonce);
      // Initialise the cipher in DECRYPT mode
      cipher.init(Cipher.DECRYPT_MODE, key, spec);
      // The additional data must match what was given at encryption. Null here against non-null
      // there, or the reverse, fails the tag check.
      if (authenticated != null) {
        byte[] aad = authenticated.getBytes();
        cipher.updateAAD(aad);
      }
      // doFinal checks the tag before returning any plain text. A wrong key, nonce, cipher text or
      // additional data makes it throw, and nothing is returned.
      return cipher.doFinal(cipherText);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new EncryptionException("Unable to decrypt message", ex);
    }
  }

  private static byte @Nullable [] doDecryptSilently(@Nullable SecretKey key, byte[] message, @Nullable String authenticated) {
    if (key == null) return null;
    try {
      // A message too short to hold a nonce yields null without logging.
      if (message.length <= GCM_NONCE_LENGTH) {
        return null;
      }
      return doDecrypt(key, message, authenticated);
    } catch (GeneralSecurityException ex) {
      LOGGER.warn(ex.getMessage());
      return null;
    }
  }

  private static String doDecryptString(SecretKey key, byte[] message, @Nullable String authenticated) throws EncryptionException {
    byte[] raw = doDecrypt(key, message, authenticated);
    return new String(raw, UTF_8);
  }

  private static @Nullable String doDecryptStringSilently(@Nullable SecretKey key, byte[] message, @Nullable String authenticated) {
    byte[] raw = doDecryptSilently(key, message, authenticated);
    return raw != null ? new String(raw, UTF_8) : null;
  }

  /**
   * Generate a new nonce to use in encryption.<br/>
   * A nonce to use in GCM should not be predictable so it makes sense to use
   * a secure random for that purpose.
   *
   * @return The nonce of GCM_NONCE_LENGTH bytes
   */
  private static byte[] newNonce() {
    byte[] nonce = new byte[GCM_NONCE_LENGTH];
    // SR is shared by all threads, so this lock serialises nonce generation on it.
    synchronized (SR) {
      SR.nextBytes(nonce);
    }
    return nonce;
  }

  /**
   * Merge the two arrays together
   *
   * @param first the first part (will come first in the new array)
   * @param second the second part (will be at the end of the new array)
   *
   * @return The array combining the two
   */
  private static byte[] merge(byte[] first, byte[] second) {
    // copyOf pads the new array with zeros after the first part. The arraycopy then overwrites
    // that tail with the second part, so 12 + 21 bytes give a 33-byte array.
    byte[] merge = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, merge, first.length, second.length);
    return merge;
  }

}
