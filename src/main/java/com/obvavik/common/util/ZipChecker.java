package com.obvavik.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks that a ZIP file is valid and harmless before it is used: no entry may point outside the folder it
 * is extracted into, and the content must not expand into a zip bomb.
 *
 * <p>Sizes are counted by actually inflating the entries, since the sizes declared in a ZIP can lie.
 */
@NonNullByDefault
public final class ZipChecker {

  /** Most entries allowed. */
  private static final int MAX_ENTRIES = 10_000;

  /** Most uncompressed bytes allowed for the whole archive (1 GiB). */
  private static final long MAX_TOTAL_SIZE = 1L << 30;

  /** Highest compression ratio allowed for an entry larger than {@link #RATIO_THRESHOLD}. */
  private static final long MAX_RATIO = 100;

  /** Entries smaller than this (1 MiB) are not checked for their ratio. */
  private static final long RATIO_THRESHOLD = 1L << 20;

  private final File file;

  private @Nullable String error;

  /**
   * Creates a checker for a ZIP file.
   *
   * @param file The ZIP file to check
   */
  public ZipChecker(File file) {
    this.file = file;
  }

  /**
   * Checks the ZIP file; the result is given by {@link #hasError()} and {@link #getError()}.
   */
  public void check() {
    this.error = null;
    try (ZipFile zip = new ZipFile(this.file)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      int count = 0;
      long total = 0;
      byte[] buffer = new byte[8192];
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (++count > MAX_ENTRIES) {
          this.error = "Too many entries (over " + MAX_ENTRIES + ")";
          return;
        }
        if (isUnsafe(entry.getName())) {
          this.error = "Entry path outside the archive: " + entry.getName();
          return;
        }
        if (entry.isDirectory()) continue;
        long size = 0;
        try (InputStream in = zip.getInputStream(entry)) {
          for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            size += n;
            if (total + size > MAX_TOTAL_SIZE) {
              this.error = "Uncompressed content larger than " + MAX_TOTAL_SIZE + " bytes";
              return;
            }
          }
        }
        total += size;
        long compressed = entry.getCompressedSize();
        if (size > RATIO_THRESHOLD && compressed > 0 && size / compressed > MAX_RATIO) {
          this.error = "Suspicious compression ratio for entry " + entry.getName();
          return;
        }
      }
    } catch (IOException | IllegalArgumentException ex) {
      this.error = "Invalid ZIP file: " + ex.getMessage();
    }
  }

  /**
   * Indicates whether the last check found a problem.
   *
   * @return <code>true</code> if the ZIP is invalid or malicious
   */
  public boolean hasError() {
    return this.error != null;
  }

  /**
   * Returns the problem found by the last check.
   *
   * @return the error message or <code>null</code> if there is none
   */
  public @Nullable String getError() {
    return this.error;
  }

  private static boolean isUnsafe(String name) {
    if (name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0) return true;
    for (String part : name.split("[/\\\\]")) {
      if ("..".equals(part)) return true;
    }
    return false;
  }

}
