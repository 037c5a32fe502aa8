package com.obvavik.base.security;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * Generates HMAC-based one-time passwords as specified by RFC 4226.
 */
public final class HOTPGenerator {

  /**
   * The number of digits of a one-time password.
   */
  public enum CodeLength {

    /** Six digits. */
    SIX(6),

    /** Seven digits. */
    SEVEN(7),

    /** Eight digits. */
    EIGHT(8);

    private final int digits;

    private final int modulus;

    CodeLength(int digits) {
      this.digits = digits;
      this.modulus = (int) Math.pow(10, digits);
    }

    /**
     * @param digits The number of digits (6 to 8).
     * @return The code length for that number of digits.
     * @throws IllegalArgumentException If the number of digits is not supported.
     */
    public static CodeLength forLength(int digits) {
      for (CodeLength length : values()) {
        if (length.digits == digits) return length;
      }
      throw new IllegalArgumentException("Unsupported code length: " + digits);
    }
  }

  private final CodeLength length;

  private final String algorithm;

  /**
   * @param length    The number of digits of the passwords.
   * @param algorithm The HMAC algorithm, e.g. "HmacSHA1".
   * @throws IllegalArgumentException If the algorithm is not available.
   */
  HOTPGenerator(CodeLength length, String algorithm) {
    this.length = length;
    this.algorithm = algorithm;
    newMac();
  }

  /**
   * Computes the one-time password for the specified counter.
   *
   * @param key     The shared secret.
   * @param counter The moving factor.
   * @return The password, padded with leading zeros to the code length.
   * @throws InvalidKeyException If the key cannot be used with the HMAC algorithm.
   */
  String generate(Key key, long counter) throws InvalidKeyException {
    Mac mac = newMac();
    mac.init(key);
    byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(counter).array());
    int offset = hash[hash.length - 1] & 0x0f;
    int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
        | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
    String code = Integer.toString(binary % this.length.modulus);
    return "0".repeat(this.length.digits - code.length()) + code;
  }

  private Mac newMac() {
    try {
      return Mac.getInstance(this.algorithm);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalArgumentException("Unsupported HMAC algorithm: " + this.algorithm, ex);
    }
  }
}
