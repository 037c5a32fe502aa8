/*
 * Checks that the shipped logback configuration, loaded by TestLogs.start, reads the log folder,
 * the access logger's level and the access history from global properties. It also checks that
 * invalid values fall back to defaults and leave warnings in logback's status list. Each test sets
 * the properties before start. reset clears them and returns logback to its default configuration,
 * so the next start uses the standard settings.
 */
package com.obvavik.base.logback.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.status.Status;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.logback.TestLogs;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The log folder, access level and history that the logback configuration reads from the global settings.
 */
public class LocationTest {

  /**
   * The same logback context serves all the tests, and each reads it only after TestLogs.start has
   * reloaded the configuration.
   */
  private static final LoggerContext CONTEXT = (LoggerContext) LoggerFactory.getILoggerFactory();

  @AfterEach
  void reset() throws Exception {
    TestWebapp.setGlobal(Location.LOGS_FOLDER_GLOBAL_PROPERTY, null);
    TestWebapp.setGlobal(AccessLevel.PROPERTY, null);
    TestWebapp.setGlobal(AccessHistory.PROPERTY, null);
    TestLogs.stop();
  }

  @Test
  void suppliesLogSettings() throws Exception {
    File folder = Files.createTempDirectory("logs").toFile();
    TestWebapp.setGlobal(Location.LOGS_FOLDER_GLOBAL_PROPERTY, folder.getPath());
    TestWebapp.setGlobal(AccessLevel.PROPERTY, "WARN");
    TestWebapp.setGlobal(AccessHistory.PROPERTY, "3");
    // The properties are read when the configuration loads, so they must be set before start.
    TestLogs.start();
    assertEquals(folder, Location.getFolder());
    assertEquals(Level.WARN, CONTEXT.getLogger("OBVAVIK.Access").getLevel());
    RollingFileAppender<?> access = (RollingFileAppender<?>) CONTEXT.getLogger("OBVAVIK.Access").getAppender("access");
    // With the folder moved, the access appender writes access/access.xlog under it and keeps
    // three periods of history.
    assertEquals(new File(folder, "access/access.xlog").getPath(), access.getFile());
    assertEquals(3, ((TimeBasedRollingPolicy<?>) access.getRollingPolicy()).getMaxHistory());
    LoggerFactory.getLogger("com.acme.Job").info("Logs moved");
    // Ordinary loggers follow the folder too, and write to general/general.log.
    assertTrue(Files.readString(new File(folder, "general/general.log").toPath()).contains("com.acme.Job - Logs moved"));
  }

  @Test
  void fallsBackOnDefaults() throws Exception {
    TestWebapp.setGlobal(AccessLevel.PROPERTY, "LOUD");
    TestWebapp.setGlobal(AccessHistory.PROPERTY, "a week");
    TestLogs.start();
    // Without the property, the folder is WEB-INF/state/logs under the web-app root returned by
    // TestWebapp.setup.
    assertEquals(new File(TestWebapp.setup(), "WEB-INF/state/logs"), Location.getFolder());
    // The invalid level falls back to INFO and the invalid history to 7. Each bad value leaves a
    // WARN status naming the property and the value.
    assertEquals(Level.INFO, CONTEXT.getLogger("OBVAVIK.Access").getLevel());
    RollingFileAppender<?> access = (RollingFileAppender<?>) CONTEXT.getLogger("OBVAVIK.Access").getAppender("access");
    assertEquals(7, ((TimeBasedRollingPolicy<?>) access.getRollingPolicy()).getMaxHistory());
    assertTrue(CONTEXT.getStatusManager().getCopyOfStatusList().stream().filter(s -> s.getLevel() == Status.WARN)
        .map(Status::getMessage).toList().containsAll(java.util.List.of(
            "logsAccessLevel global property value 'LOUD' is not a valid Level",
            "logsAccessHistory global property value 'a week' is not a valid number")));
  }

}
