package com.obvavik.base.rule;

import com.obvavik.common.properties.Settings;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Thumbnails {

  private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnails.class);

  /**
   * Group thumbnails in directories in packets of 1000, so the directory uriid/1000
   * contains all the thumbnails for uriid within 0-999, 1000-1999 etc...
   */
  private static final int GROUP_BY = 1000;

  /**
   * The thumbnail cache directory, null if caching is disabled.
   */
  private static @Nullable File ROOT;

  static {
    File webapp = new File(Settings.getContextPath());
    File thumbs = new File(webapp, "WEB-INF/state/cache/thumbnail");
    if (thumbs.exists()) ROOT = thumbs;
    else if (thumbs.mkdirs()) ROOT = thumbs;
    else LOGGER.warn("Thumbnail: caching disabled, {} does not exists or no write permission", thumbs);
  }

  /**
   * Static utility methods.
   */
  private Thumbnails() {
  }

  public static boolean hasThumbnail(@Nullable String mediatype) {
    return mediatype != null &&
      (mediatype.startsWith("image") || mediatype.equals("application/pdf"));
  }

  /**
   * Returns the no-image placeholder.
   *
   * @return The default "not-an-image"
   */
  public static File notAnImage() {
    return new File(new File(Settings.getContextPath()), "weborganic/display/no-image.png");
  }

  /**
   * Deletes the specified thumbnail if it exists.
   *
   * @param thumbnail The instance to delete
   *
   */
  public static void delete(@Nullable File thumbnail) {
    if (thumbnail != null && thumbnail.exists() && !thumbnail.getName().equals("no-image.png")) {
      thumbnail.delete();
    }
  }

  /**
   * Deletes all the existing thumbnails for the specified URI ID.
   *
   * @param uriid     The ObvaVik URI ID
   * @param mediatype the mediatype - thumbnails are only relevant to image and pdf mediatypes
   *
   */
  public static void deleteThumbnails(long uriid, String mediatype) {
    if (ROOT == null || !hasThumbnail(mediatype)) return;
    String dirname = Long.toString(uriid / GROUP_BY);
    File dir = new File(ROOT, dirname);
    if (!dir.exists()) return;
    String filename = Long.toString(uriid % GROUP_BY);
    File[] thumbnails = dir.listFiles((file, s) -> s.startsWith(filename + "-") ||
        s.startsWith(filename + "."));
    if (thumbnails != null) {
      for (File thumbnail : thumbnails) {
        thumbnail.delete();
      }
    }
  }

  /**
   * Returns the thumbnails cache file, that may not exist.
   *
   * <p>If the thumbnail cache ROOT is null, this method return null as well.
   *
   * @param uriid     The ObvaVik URI ID
   * @param mediatype the mediatype
   * @param size      The size requested (max width)
   * @param padding   Should the thumbnail be square with padding
   *
   * @return The thumbnail file
   */
  public static @Nullable File toThumbnailFile(long uriid, String mediatype, int size, boolean padding) {
    if (ROOT == null) return null;
    String extension = getExtension(mediatype, padding);
    String dirname = Long.toString(uriid / GROUP_BY);
    String filename = Long.toString(uriid % GROUP_BY);
    if (size != 0) {
      filename += "-" + size;
    }
    if (padding) {
      filename += "-padding";
    }
    File dir = new File(ROOT, dirname);
    dir.mkdirs();
    return new File(dir, filename + extension);
  }

  private static String getExtension(String mediatype, boolean padding) {
    if ("image/svg+xml".equals(mediatype)) return ".svg";
    else if ("application/pdf".equals(mediatype)) return ".jpg";
    else if (padding || "image/gif".equals(mediatype) || "image/png".equals(mediatype)) return ".png";
    else return ".jpg";
  }

}
