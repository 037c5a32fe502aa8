package com.obvavik.base.util;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class that helps to determine the media type associated with a file.
 *
 * <p>The media types are retrieved from the MIME settings file.
 * The extension is determined from the filename of a file or the URL of a resource.
 *
 * <p>If no such value is found, the {@link #UNKNOWN_MEDIATYPE media type for unknown files}
 * will be used.
 *
 */
public final class Medias {

  /**
   * The default media type for unknown files.
   */
  public static final String UNKNOWN_MEDIATYPE = "application/octet-stream";

  private Medias() {
  }

  /**
   * Returns the media type for a given file.
   *
   * @param file The file
   * @return The media type for a file
   */
  public static @Nullable String getMediaType(@Nullable File file) {
    if (file == null) return null;
    int dot = file.getName().lastIndexOf('.');
    if (dot < 0) return null;
    return getMediaType(file.getName().substring(dot + 1).toLowerCase());
  }

  /**
   * Return the media type given the path to a file or URL.
   *
   * @param path Path to a file or URL
   * @return The media type for a file or URL
   */
  public static @Nullable String getMediaTypeForPath(String path) {
    int dot = path.lastIndexOf('.');
    if (dot < 0) return null;
    return getMediaType(path.substring(dot + 1).toLowerCase());
  }

  /**
   * Returns the media type for a given file extension.
   *
   * <p>If not extension is found, it returns {@link #UNKNOWN_MEDIATYPE}.
   *
   * @param extension  The extension of a file or url
   *
   * @return The media type for a given file extension.
   */
  public static String getMediaType(String extension) {
    return Settings.getString(SettingsFile.MIME, extension.toLowerCase(), UNKNOWN_MEDIATYPE);
  }

  /**
   * @param media The media type to check
   * @return Whether the specified media type is a text format
   */
  public static boolean isText(@Nullable String media) {
    if (media == null)
      return false;
    return media.startsWith("text") || media.endsWith("xml") || media.endsWith("javascript") || media.endsWith("json");
  }

}
