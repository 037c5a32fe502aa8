package com.obvavik.common.util;

import com.obvavik.common.UnforeseenException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * MD5 digests, for identifiers and checksums (not for security).
 */
@NonNullByDefault
public final class MD5 {

  private MD5() {}

  /**
   * Returns the MD5 digest of the UTF-8 bytes of a string.
   *
   * @param s The string to hash
   * @return the digest as 32 lower-case hexadecimal characters
   */
  public static String hash(String s) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

}
