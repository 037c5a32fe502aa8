package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Objects;

/**
 * Returns true if the name of the file matches the date.
 *
 * <p>Files are of the format <code>xyz-2012-01-01.log</code>
 *
 */
public final class DailyLogFileFilter implements FilenameFilter {

  /**
   * Whether the date selected for this filter is to day.
   */
  private final boolean isToday;

  /**
   * The string representing the date.
   */
  private final String date;

  /**
   * The extension to monitor
   */
  private final String extension;

  /**
   * Creates a new daily log filter for the specified date.
   *
   * @param date the date for the log file
   * @param extension the extension for the file
   */
  public DailyLogFileFilter(Date date, String extension) {
    Objects.requireNonNull(date);
    String iso = ISO8601.CALENDAR_DATE.format(date.getTime());
    this.date = iso;
    this.isToday = iso.equals(ISO8601.today());
    this.extension = extension;
  }

  @Override
  public boolean accept(File dir, String name) {
    if (!name.endsWith(this.extension)) return false;
    boolean include = name.contains(this.date);
    // file names without date are assumed to be for today
    if (!include && this.isToday) {
      include = name.indexOf('-') == -1;
    }
    return include;
  }
}
