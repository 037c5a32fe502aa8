package com.obvavik.base.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PerformanceUtilsTest {

  @Test
  void recordsTimesOfARequest() {
    MockHttpServletRequest req = new MockHttpServletRequest();
    long before = System.currentTimeMillis();
    PerformanceUtils.setStartTime(req);
    assertTrue((Long) req.getAttribute("com.obvavik.performance.starttime") >= before);
    PerformanceUtils.setPerformanceTime("render", 5, req);
    PerformanceUtils.setPerformanceTime("render", 7, req);
    PerformanceUtils.setPerformanceTime("render", 9, req);
    // Without a data process, its times are not recorded
    PerformanceUtils.setDataProcessPerformanceTime(req, "query", 1);
    req.setAttribute("com.obvavik.performance.dataprocessname", "load");
    PerformanceUtils.setDataProcessPerformanceTime(req, "query", 3);
    assertEquals(Map.of("render", 5L, "render2", 7L, "render3", 9L, "load query", 3L),
        PerformanceUtils.getPerformanceTimes(req));
    assertThrows(NullPointerException.class, () -> PerformanceUtils.getPerformanceTimes(null));
  }
}
