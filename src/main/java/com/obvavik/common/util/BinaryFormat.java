package com.obvavik.common.util;

import java.util.HexFormat;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Text formats for binary data.
 */
@NonNullByDefault
public enum BinaryFormat {

  /** Lower-case hexadecimal, two characters per byte. */
  HEX {
    @Override
    public String encode(byte[] bytes) {
      return HexFormat.of().formatHex(bytes);
    }

    @Override
    public byte[] decode(String text) {
      return HexFormat.of().parseHex(text);
    }
  },

  /** URL and filename safe base64 (RFC 4648 section 5) without padding. */
  BASE_64_URL {
    @Override
    public String encode(byte[] bytes) {
      return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public byte[] decode(String text) {
      return java.util.Base64.getUrlDecoder().decode(text);
    }
  };

  /**
   * Encodes bytes in this format.
   *
   * @param bytes The bytes to encode
   * @return the text
   */
  public abstract String encode(byte[] bytes);

  /**
   * Decodes text in this format.
   *
   * @param text The text to decode
   * @return the bytes
   * @throws IllegalArgumentException if the text is not valid in this format
   */
  public abstract byte[] decode(String text);

}
