package com.obvavik.db.util;

import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.URI;

import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Helpers for URIs: external or not, and their URL strings.
 */
@NonNullByDefault
public final class URIs {

  private URIs() {}

  /**
   * Indicates whether a URI is an external URL rather than a document of this server.
   *
   * @param uri The URI
   * @return <code>true</code> if external
   */
  public static boolean isExternal(URI uri) {
    return Boolean.TRUE.equals(uri.getExternal());
  }

  /**
   * Indicates whether an external URI points to a source page of this server (ui, uri, docid or service URL).
   *
   * @param uri The URI
   * @return <code>true</code> if it is a URL of this server's own pages
   */
  public static boolean isURLPSSource(URI uri) {
    return isExternal(uri) && uri.getHost() != null && !uri.getHost().isExternal()
        && uri.getPath() != null && matchesPSSourcePath(uri.getPath());
  }

  /**
   * Indicates whether a URL path is that of a source page of this server: the site prefix followed by
   * "/ui/", "/uri/", "/docid/" or "/service/".
   *
   * @param path The URL path
   * @return <code>true</code> if it matches
   */
  public static boolean matchesPSSourcePath(String path) {
    return Pattern.compile("^" + Pattern.quote(GlobalSettings.getSitePrefix()) + "/(ui|uri|docid|service)/").matcher(path).find();
  }

  /**
   * Returns the URL of a URI: <code>scheme://host[:port]path</code>, or <code>scheme:path</code> for "mailto".
   *
   * @param uri The URI
   * @return the URL string, without the port when it is the scheme's default
   */
  public static String getURIString(URI uri) {
    StringBuilder url = new StringBuilder(uri.getScheme()).append(':');
    if (!"mailto".equals(uri.getScheme())) url.append("//");
    if (uri.getHost() != null) url.append(uri.getHost().getName());
    Integer port = uri.getPort();
    if (port != null && !URLs.isDefaultPort(uri.getScheme(), port)) url.append(':').append(port.intValue());
    if (uri.getPath() != null) url.append(uri.getPath());
    return url.toString();
  }

  /**
   * Returns the path to output for an external URI: its path, or its whole URL when its path is only "/".
   *
   * @param uri The external URI
   * @return the path to output
   */
  public static String getURIPathForOutput(URI uri) {
    String path = uri.getPath();
    return path == null || path.isEmpty() || "/".equals(path) ? getURIString(uri) : path;
  }

}
