package com.obvavik.common.xml;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Escapes strings for XML written by hand.
 *
 * <p>Characters that XML 1.0 does not allow are dropped.
 */
@NonNullByDefault
public final class XMLUtils {

  private XMLUtils() {}

  /**
   * Escapes a value for a double-quoted attribute: {@code & < > "} and the white space characters that
   * attribute normalisation would change.
   *
   * @param value The attribute value
   * @return the escaped value
   */
  public static String escapeAttValue(String value) {
    return escape(value, true);
  }

  /**
   * Escapes text content: {@code & < >}.
   *
   * @param text The text
   * @return the escaped text
   */
  public static String escapeText(String text) {
    return escape(text, false);
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append(attribute ? "&quot;" : "\"");
        case '\n' -> out.append(attribute ? "&#xA;" : "\n");
        case '\r' -> out.append(attribute ? "&#xD;" : "\r");
        case '\t' -> out.append(attribute ? "&#x9;" : "\t");
        default -> {
          if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) out.append(c);
        }
      }
    }
    return out.toString();
  }

}
