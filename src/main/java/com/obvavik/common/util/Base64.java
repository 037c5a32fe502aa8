package com.obvavik.common.util;

import java.nio.charset.Charset;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Base64 (RFC 4648) text decoding.
 */
@NonNullByDefault
public final class Base64 {

  private Base64() {}

  /**
   * Decodes base64 text into a string.
   *
   * @param base64  The base64 text (surrounding white space is ignored)
   * @param charset The charset of the decoded bytes
   * @return the decoded string
   * @throws IllegalArgumentException if the text is not valid base64
   */
  public static String decode(String base64, Charset charset) {
    return new String(java.util.Base64.getDecoder().decode(base64.trim()), charset);
  }

}
