package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Utility methods for general logs.
 */
public final class GeneralLogs {

  /** The general log subdirectory */
  private static final String GENERAL = "general";

  /** no constructor */
  private GeneralLogs() {
  }

  /**
   * Returns the directory for general logs.
   *
   * @return The directory for general logs.
   */
  public static File getFolder() {
    File logs = Location.getFolder();
    // use a sub directory
    return new File(logs, GENERAL);
  }

  /**
   * Return list of general log files for the specified date.
   *
   * @param directory The directory containing the general logs
   * @param date The date of the logs
   * @return The list of files as defined in {@link File#listFiles()}.
   */
  public static List<File> getFiles(File directory, Date date) {
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".log");
    File[] logFiles = directory.listFiles(filter);
    // Check for IO error
    if (logFiles == null) throw new IllegalArgumentException("Unable to list files in general log directory!");
    // Sort the Files
    List<File> files = Arrays.asList(logFiles);
    Collections.sort(files);
    return files;
  }

}
