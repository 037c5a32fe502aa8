/*
 * Keeps timing data for one servlet request in request attributes: a map of named times created on
 * first use, a start timestamp, and an optional data process name. setPerformanceTime adds entries
 * without overwriting earlier ones. setDataProcessPerformanceTime prefixes keys with the data
 * process name. Every public method rejects a null request.
 */
package com.obvavik.base.performance;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

public final class PerformanceUtils {

  private static final String PERFORMANCE_ATTRIBUTE = "com.obvavik.performance";
  private static final String START_TIME_ATTRIBUTE = PERFORMANCE_ATTRIBUTE + ".starttime";
  private static final String DATA_PROCESS_NAME_ATTRIBUTE = PERFORMANCE_ATTRIBUTE + ".dataprocessname";

  private PerformanceUtils() {
  }

  /**
   * Creates and stores the map on the first call, so later calls on the same request share one
   * map.
   */
  public static Map<String, Long> getPerformanceTimes(HttpServletRequest req) {
    checkHasRequest(req);
    @SuppressWarnings("unchecked")
    Map<String, Long> times = (Map<String, Long>) req.getAttribute(PERFORMANCE_ATTRIBUTE);
    if (times == null) {
      times = new HashMap<>();
      req.setAttribute(PERFORMANCE_ATTRIBUTE, times);
    }
    return times;
  }

  public static void setPerformanceTime(String id, long time, HttpServletRequest req) {
    Map<String, Long> performanceTimes = getPerformanceTimes(req);
    if (performanceTimes.containsKey(id)) {
      // Duplicates get a numeric suffix starting at 2: with "db" and "db2" present, the new time
      // is stored as "db3".
      int i = 2;
      while (performanceTimes.containsKey(id + i)) {
        i++;
      }
      id += i;
    }
    getPerformanceTimes(req).put(id, time);
  }

  public static void setStartTime(HttpServletRequest req) {
    checkHasRequest(req);
    req.setAttribute(START_TIME_ATTRIBUTE, System.currentTimeMillis());
  }

  public static @Nullable String getDataProcessName(HttpServletRequest req) {
    checkHasRequest(req);
    return (String) req.getAttribute(DATA_PROCESS_NAME_ATTRIBUTE);
  }

  public static void setDataProcessPerformanceTime(HttpServletRequest req, String key, long time) {
    String dataProcessName = getDataProcessName(req);
    // Without a data process name the time is silently dropped.
    if (dataProcessName == null) return;
    setPerformanceTime(dataProcessName + " " + key, time, req);
  }

  private static void checkHasRequest(HttpServletRequest req) {
    Objects.requireNonNull(req, "Request object cannot be null");
  }

}
