package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Utility methods for files.
 */
@NonNullByDefault
public final class Files {

  private Files() {}

  /**
   * Writes all the bytes of a file to a stream.
   *
   * @param file The file to read
   * @param out  The stream to write to (left open)
   * @throws IOException if the file cannot be read or the stream written
   */
  public static void copy(File file, OutputStream out) throws IOException {
    java.nio.file.Files.copy(file.toPath(), out);
  }

  /**
   * Returns the path of a file relative to a folder that contains it.
   *
   * @param base The folder
   * @param file The file (it may not exist)
   * @return the relative path with "/" separators and no leading "/" ("" for the folder itself)
   * @throws IOException if the canonical paths cannot be computed or the file is not in the folder
   */
  public static String path(File base, File file) throws IOException {
    Path root = base.getCanonicalFile().toPath();
    Path path = file.getCanonicalFile().toPath();
    if (!path.startsWith(root)) throw new IOException("File " + file + " is not in folder " + base);
    return root.relativize(path).toString().replace(File.separatorChar, '/');
  }

}
