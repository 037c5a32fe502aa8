package com.obvavik.base.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Marker;

/**
 * A Logback TurboFilter that rate-limits log events by a code extracted from the log message.
 * <p>
 * Only messages with a length of at least 3 characters and starting with a code enclosed in square brackets,
 * for example '[AUTH] message', will be affected by this filter.
 * <p>
 * Other messages will return FilterReply.NEUTRAL.
 */
public final class RateLimitByCodeFilter extends TurboFilter {

  /**
   * Map to store the timestamp of last log for each code
   */
  private final ConcurrentHashMap<String, Long> lastLogTimestamps = new ConcurrentHashMap<>();

  /**
   * Interval in milliseconds for rate-limiting
   */
  private long intervalMillis = TimeUnit.HOURS.toMillis(1);

  @Override
  public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
    // Basic validation of the log message
    if (format == null || format.length() < 3) {
      return FilterReply.NEUTRAL;
    }

    // Basic fast check for a code
    if (format.charAt(0) != '[') {
      return FilterReply.NEUTRAL;
    }

    // Find the end of the code
    int to = format.indexOf(']', 2);
    if (to < 2)
      return FilterReply.NEUTRAL;

    String code = format.substring(1,to);
    long now = System.currentTimeMillis();

    // Get last log time for this code
    Long lastLogTime = this.lastLogTimestamps.get(code);
    if (lastLogTime != null && (now - lastLogTime) <= intervalMillis)
      return FilterReply.DENY; // Rate-limited, deny logging

    this.lastLogTimestamps.put(code, now);
    return FilterReply.NEUTRAL; // Not rate-limited, neutral (accept log)
  }

  /**
   * @param intervalSeconds Rate-limit interval in seconds.
   */
  public void setIntervalSeconds(long intervalSeconds) {
    this.intervalMillis = intervalSeconds * 1000L;
  }

}
