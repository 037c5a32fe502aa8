package com.obvavik.db.util;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Helpers for the path patterns of group URIs.
 */
@NonNullByDefault
public final class GroupURIs {

  private GroupURIs() {}

  /**
   * Returns the folder path of a group URI pattern: the pattern without a final "/*" (the folder and
   * all its descendants) or "/%" (a project folder).
   *
   * @param path The path pattern, such as "/ps/acme/docs/*"
   * @return the folder path, such as "/ps/acme/docs"
   */
  public static String truncatePath(String path) {
    return path.endsWith("/*") || path.endsWith("/%") ? path.substring(0, path.length() - 2) : path;
  }

}
