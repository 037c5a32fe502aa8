package com.obvavik.base.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility methods for exported content.
 */
@NonNullByDefault
public final class ExportUtils {

  private ExportUtils() {
  }

  /**
   * Makes the full path of an image source or link target relative to the document that holds it.
   *
   * <p>A path under the document's folder (<code>context</code>) loses that folder. A path elsewhere under
   * the group root climbs up with <code>../</code> to the group root, unless the export is independent
   * of the group, in which case it stays a full path. Relative paths, paths with a scheme and fragment
   * links are left as they are, and so is everything when there is no parent folder or context.
   *
   * @param path         the value of the <code>src</code> or <code>href</code> attribute
   * @param parentFolder the folder of the original document, <code>null</code> for no relativisation
   * @param context      the URL-encoded context and folder of the original document, ending with "/"
   * @param groupRoot    the URL-encoded context and root folder of the group, ending with "/"
   * @param independent  not 0 for an export independent of the group (no path leaves the document's folder)
   *
   * @return the relative path, or the path unchanged
   */
  public static String relativiseFullPath(String path, @Nullable String parentFolder, @Nullable String context,
      @Nullable String groupRoot, int independent) {
    if (parentFolder == null || context == null || !path.startsWith("/")) return path;
    if (path.startsWith(context)) return path.substring(context.length());
    if (independent != 0 || groupRoot == null || !path.startsWith(groupRoot) || !context.startsWith(groupRoot))
      return path;
    StringBuilder relative = new StringBuilder();
    for (String folder : context.substring(groupRoot.length()).split("/")) {
      if (!folder.isEmpty()) relative.append("../");
    }
    return relative.append(path.substring(groupRoot.length())).toString();
  }

}
