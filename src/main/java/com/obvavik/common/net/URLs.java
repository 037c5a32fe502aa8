package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds and compares URL strings.
 */
@NonNullByDefault
public final class URLs {

  private URLs() {}

  /**
   * Returns the URL <code>scheme://host[:port]path</code>; the port is left out when it is the default one.
   *
   * @param scheme The scheme, such as "https"
   * @param host   The host name
   * @param port   The port (<code>null</code> or -1 for the default port)
   * @param path   The path, "/" if <code>null</code>
   * @return the URL
   */
  public static String asString(String scheme, String host, @Nullable Integer port, @Nullable String path) {
    StringBuilder url = new StringBuilder(scheme).append("://").append(host);
    if (port != null && !isDefaultPort(scheme, port)) url.append(':').append(port.intValue());
    return url.append(path == null ? "/" : path).toString();
  }

  /**
   * Indicates whether a port is the default port of a scheme.
   *
   * @param scheme The scheme, such as "http"
   * @param port   The port, a negative value meaning the default port
   * @return <code>true</code> if the port can be left out of a URL with this scheme
   */
  public static boolean isDefaultPort(String scheme, int port) {
    return port < 0 || port == Rules.getDefaultPort(scheme);
  }

}
