package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.security.SecureRandom;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Generates secrets (codes, tokens, passwords) with a cryptographically strong random generator.
 */
@NonNullByDefault
public final class Passwords {

  private static final SecureRandom RANDOM = new SecureRandom();

  private Passwords() {}

  /**
   * Returns a random string whose characters are picked uniformly from an alphabet.
   *
   * @param length   The number of characters
   * @param alphabet The characters to pick from
   * @return the random string
   * @throws IllegalArgumentException if the alphabet is empty or the length negative
   */
  public static String random(int length, char[] alphabet) {
    if (alphabet.length == 0 || length < 0) throw new IllegalArgumentException("Empty alphabet or negative length");
    StringBuilder out = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      out.append(alphabet[RANDOM.nextInt(alphabet.length)]);
    }
    return out.toString();
  }

  /**
   * Returns random bytes written in a text format.
   *
   * @param count  The number of random bytes
   * @param format The format of the returned text
   * @return the encoded bytes
   */
  public static String randomBytes(int count, BinaryFormat format) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return format.encode(bytes);
  }

}
