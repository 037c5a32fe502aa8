package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * ISO 8601 formats of dates and times, in the time zone of the server.
 */
@NonNullByDefault
public enum ISO8601 {

  /** A calendar date such as "2024-03-31". */
  CALENDAR_DATE("uuuu-MM-dd", DateTimeFormatter.ISO_LOCAL_DATE),

  /**
   * A date and time with its offset such as "2024-03-31T17:05:09+11:00"; it parses with or without the offset
   * and fractions of a second.
   */
  DATETIME("uuuu-MM-dd'T'HH:mm:ssXXX", DateTimeFormatter.ISO_DATE_TIME),

  /** A time of the day such as "17:05:09"; it parses with or without an offset. */
  TIME("HH:mm:ss", DateTimeFormatter.ISO_TIME);

  private final DateTimeFormatter formatter;

  private final DateTimeFormatter parser;

  ISO8601(String pattern, DateTimeFormatter parser) {
    this.formatter = DateTimeFormatter.ofPattern(pattern);
    this.parser = parser;
  }

  /**
   * Formats an instant in this format.
   *
   * @param millis The milliseconds since the epoch
   * @return the formatted date or time
   */
  public String format(long millis) {
    return this.formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
  }

  /**
   * Parses a value in this format.
   *
   * <p>A date without time is the start of that day; a time without a date is on 1970-01-01; a value without
   * offset is in the time zone of the server.
   *
   * @param value The value to parse
   * @return the corresponding date
   * @throws ParseException if the value is not in this format
   */
  public Date parse(String value) throws ParseException {
    try {
      TemporalAccessor parsed = this.parser.parse(value);
      LocalDate date = parsed.query(TemporalQueries.localDate());
      LocalTime time = parsed.query(TemporalQueries.localTime());
      ZoneId zone = parsed.query(TemporalQueries.zone());
      var local = (date != null ? date : LocalDate.EPOCH).atTime(time != null ? time : LocalTime.MIDNIGHT);
      return Date.from(local.atZone(zone != null ? zone : ZoneId.systemDefault()).toInstant());
    } catch (DateTimeParseException ex) {
      throw new ParseException("Not a valid ISO 8601 " + name() + ": " + value, ex.getErrorIndex());
    }
  }

  /**
   * Indicates whether a value can be parsed in this format.
   *
   * @param value The value to check
   * @return <code>true</code> if {@link #parse(String)} accepts it
   */
  public boolean isParsable(String value) {
    try {
      this.parser.parse(value);
      return true;
    } catch (DateTimeParseException ex) {
      return false;
    }
  }

  /**
   * Formats an instant in the specified format.
   *
   * @param millis The milliseconds since the epoch
   * @param format The format to use
   * @return the formatted date or time
   */
  public static String format(long millis, ISO8601 format) {
    return format.format(millis);
  }

  /**
   * Returns the current date as a {@link #CALENDAR_DATE}.
   *
   * @return today's date, such as "2024-03-31"
   */
  public static String today() {
    return CALENDAR_DATE.format(System.currentTimeMillis());
  }

  /**
   * Parses a calendar date or a date and time, choosing the format from the value.
   *
   * @param value A {@link #CALENDAR_DATE} or a {@link #DATETIME}
   * @return the corresponding date
   * @throws ParseException if the value is in neither format
   */
  public static Date parseAuto(String value) throws ParseException {
    return value.indexOf('T') > 0 ? DATETIME.parse(value) : CALENDAR_DATE.parse(value);
  }

}
