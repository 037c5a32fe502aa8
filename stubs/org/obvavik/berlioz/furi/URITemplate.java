// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.furi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Expands URI templates with simple variables such as <code>/users/{id}</code>.
 */
@NonNullByDefault
public final class URITemplate {

  private URITemplate() {}

  /**
   * Replaces each <code>{name}</code> with the percent-encoded value of the parameter, or nothing if it is unset.
   *
   * @param template   The URI template.
   * @param parameters The values of the variables.
   * @return the expanded URI.
   */
  public static String expand(String template, Parameters parameters) {
    StringBuilder uri = new StringBuilder(template.length());
    int from = 0;
    for (int open = template.indexOf('{'); open >= 0; open = template.indexOf('{', from)) {
      int close = template.indexOf('}', open);
      if (close < 0) break;
      uri.append(template, from, open);
      String value = parameters.getValue(template.substring(open + 1, close));
      if (value != null) uri.append(encode(value));
      from = close + 1;
    }
    return uri.append(template.substring(from)).toString();
  }

  /** Percent-encodes all but the unreserved characters (RFC 3986). */
  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

}
