// Stand-in for the maker's XML writer library org.obvavik.xmlwriter: only the members this project calls.
package org.obvavik.xmlwriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * XML constants and escaping utilities.
 */
@NonNullByDefault
public final class XML {

  /** Whether a writer handles namespaces (prefixes and declarations). */
  public enum NamespaceAware {
    /** Namespace URIs become prefixes and declarations. */
    Yes,
    /** Namespace URIs are ignored: names are written as given. */
    No
  }

  private XML() {}

  /**
   * Escapes text for an element's content: '&amp;', '&lt;', '&gt;'; drops control characters XML forbids.
   *
   * @param text The text to escape (null gives an empty string).
   * @return the escaped text.
   */
  public static String escape(@Nullable String text) {
    return escape(text, false);
  }

  /**
   * Escapes text for an attribute value in single or double quotes.
   *
   * @param value The value to escape (null gives an empty string).
   * @return the escaped value.
   */
  public static String escapeAttr(@Nullable String value) {
    return escape(value, true);
  }

  private static String escape(@Nullable String text, boolean attribute) {
    if (text == null) return "";
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append(attribute ? "&quot;" : "\""); break;
        case '\'': out.append(attribute ? "&apos;" : "'"); break;
        default:
          if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') out.append(c);
      }
    }
    return out.toString();
  }

}
