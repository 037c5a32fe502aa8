package com.obvavik.common.util;

import java.util.Locale;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for the hosts, ports and paths of the URIs stored in the database.
 */
@NonNullByDefault
public final class Rules {

  /** A DNS label: letters, digits and inner hyphens, 63 characters at most. */
  private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

  /** An IPv4 address. */
  private static final Pattern IPV4 = Pattern.compile("(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

  /** An IPv6 address in brackets, as {@link java.net.URL#getHost()} returns it. */
  private static final Pattern IPV6 = Pattern.compile("\\[[0-9A-Fa-f:.]{2,45}]");

  private Rules() {}

  /**
   * Returns the default port of a protocol.
   *
   * @param protocol The protocol or scheme, "http" or "https" (case does not matter)
   * @return 80 for http, 443 for https, -1 for any other protocol
   */
  public static int getDefaultPort(@Nullable String protocol) {
    // A null protocol matches neither and gives -1.
    if ("http".equalsIgnoreCase(protocol)) return 80;
    if ("https".equalsIgnoreCase(protocol)) return 443;
    return -1;
  }

  /**
   * Indicates whether a host name is valid: a DNS name (at most 253 characters), an IPv4 address or a
   * bracketed IPv6 address.
   *
   * @param host The host to check
   * @return <code>true</code> if the host is valid
   */
  public static boolean isValidHost(@Nullable String host) {
    // 253 characters is the DNS limit for a name; it is checked before any pattern.
    if (host == null || host.isEmpty() || host.length() > 253) return false;
    // IPV6 checks only the brackets, the characters and the length, not the address structure.
    if (IPV4.matcher(host).matches() || IPV6.matcher(host).matches()) return true;
    // One trailing dot is allowed; "." alone leaves an empty name and fails.
    String name = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    if (name.isEmpty()) return false;
    // Limit -1 keeps empty labels, so "a..b" and ".a" fail instead of passing.
    for (String label : name.split("\\.", -1)) {
      if (!LABEL.matcher(label).matches()) return false;
    }
    return true;
  }

  /**
   * Turns a path encoded by {@link java.net.URLEncoder} into the encoded form of the paths in the database,
   * the percent-encoding of RFC 3986: "+" becomes "%20", "*" becomes "%2A" and "%7E" becomes "~".
   *
   * @param path The path encoded with <code>URLEncoder</code>
   * @return the path in the database form
   */
  public static String uriDBPathToEncodedPath(String path) {
    StringBuilder out = new StringBuilder(path.length() + 8);
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      // URLEncoder writes a space as "+".
      if (c == '+') out.append("%20");
      else if (c == '*') out.append("%2A");
      else if (c == '%' && i + 2 < path.length() && "%7E".equals(path.substring(i, i + 3).toUpperCase(Locale.ROOT))) {
        out.append('~');
        // Skips the two hex digits already replaced.
        i += 2;
      } else out.append(c);
    }
    return out.toString();
  }

}
