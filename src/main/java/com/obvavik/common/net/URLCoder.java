package com.obvavik.common.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Percent-encoding of URL components (RFC 3986) in UTF-8.
 *
 * <p>Unlike {@link java.net.URLEncoder}, a space is "%20" and "+" is a plain character.
 */
@NonNullByDefault
public final class URLCoder {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private URLCoder() {}

  /**
   * Encodes a string so that only unreserved characters (letters, digits and {@code - . _ ~}) are left
   * as they are; "/" is encoded as "%2F".
   *
   * @param s The string to encode
   * @return the percent-encoded string
   */
  public static String encode(String s) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~') {
        out.append(c);
      } else {
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return out.toString();
  }

  /**
   * Decodes the percent-encoded bytes of a string as UTF-8.
   *
   * <p>A "%" that is not followed by two hexadecimal digits is kept as it is.
   *
   * @param s The string to decode
   * @return the decoded string
   */
  public static String decode(String s) {
    if (s.indexOf('%') < 0) return s;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
      int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
      if (lo >= 0) {
        bytes.write((hi << 4) + lo);
        i += 3;
      } else {
        int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
        bytes.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
        i = end;
      }
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

}
