package com.obvavik.common.io;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Turns files of the web-app folder into their locations on the web site.
 */
@NonNullByDefault
public final class Locations {

  private Locations() {}

  /**
   * Returns the web location of a file of the web-app folder, for example "/template/default/css/site.css".
   *
   * @param webapp The web-app folder
   * @param file   The file (it may not exist)
   * @return the location relative to the web-app's root, starting with "/"
   * @throws IllegalArgumentException if the file is not in the web-app folder
   */
  public static String toLocation(File webapp, File file) {
    Path root = webapp.toPath().toAbsolutePath().normalize();
    Path path = file.toPath().toAbsolutePath().normalize();
    if (!path.startsWith(root)) throw new IllegalArgumentException("File " + file + " is not in " + webapp);
    return "/" + root.relativize(path).toString().replace(File.separatorChar, '/');
  }

}
