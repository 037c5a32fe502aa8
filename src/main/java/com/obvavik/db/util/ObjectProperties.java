package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads and writes the properties string of an object such as an XLink.
 *
 * <p>The string is a list of <code>name=value|</code> entries, each ended by "|"; a name with several
 * values is repeated, once per value. In values, "\" and "|" are escaped with "\"; in names, "=" too.
 */
@NonNullByDefault
public final class ObjectProperties {

  private ObjectProperties() {}

  /**
   * Parses a properties string.
   *
   * @param properties The properties string (may be <code>null</code>)
   * @return a new modifiable map from each name to its values, in the order of the string
   */
  public static Map<String, List<String>> toMap(@Nullable String properties) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (properties == null) return map;
    StringBuilder token = new StringBuilder();
    String name = null;
    for (int i = 0; i < properties.length(); i++) {
      char c = properties.charAt(i);
      if (c == '\\' && i + 1 < properties.length()) {
        token.append(properties.charAt(++i));
      } else if (c == '=' && name == null) {
        name = token.toString();
        token.setLength(0);
      } else if (c == '|') {
        if (name != null) map.computeIfAbsent(name, k -> new ArrayList<>()).add(token.toString());
        name = null;
        token.setLength(0);
      } else {
        token.append(c);
      }
    }
    if (name != null) map.computeIfAbsent(name, k -> new ArrayList<>()).add(token.toString());
    return map;
  }

  /**
   * Writes properties as a properties string.
   *
   * @param properties The map from each name to its values
   * @return the properties string, empty if there are no values
   */
  public static String toString(Map<String, List<String>> properties) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
      String name = escape(entry.getKey(), "\\|=");
      for (String value : entry.getValue()) {
        out.append(name).append('=').append(escape(value, "\\|")).append('|');
      }
    }
    return out.toString();
  }

  /**
   * Sets or removes one property of an XLink.
   *
   * @param xlink  The XLink to update
   * @param name   The name of the property
   * @param values The new values; the property is removed if <code>null</code> or empty
   */
  public static void setXLinkProperty(XLink xlink, String name, @Nullable List<String> values) {
    Map<String, List<String>> map = toMap(xlink.getProperties());
    if (values == null || values.isEmpty()) map.remove(name);
    else map.put(name, new ArrayList<>(values));
    xlink.setProperties(map.isEmpty() ? null : toString(map));
  }

  private static String escape(String text, String special) {
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      if (special.indexOf(c) != -1) out.append('\\');
      out.append(c);
    }
    return out.toString();
  }

}
