package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Base class for file-based loggers.
 *
 * <p>This class is used to create various loggers adapted to the different activities
 * in ObvaVik, such as external call, HTTP server, indexer.
 *
 * <p>Each <em>activity</em> gets its own extension class that must define a single
 * {@link Logger} object to log the XLogs and remember the name of the activity.
 *
 * <p>Most logging methods are automatically inherited and directly available.
 * The log directory path is the name of the activity (passed to the constructor).
 */
public abstract class XLoggerAdaptor {

  /**
   * The name used in the appender for printing a single {@link XLoggable} object.
   */
  private static final String SELF = "{}";

  /**
   * List of all instances of loggers adaptors, to be able to
   * ensure the file rollover for logs that don't happen very often.
   */
  private final static List<XLoggerAdaptor> ADAPTORS = new CopyOnWriteArrayList<>();

  /**
   * When the logs were last sent for each type of activity.
   */
  private long lastChecked = 0L;

  /**
   * The name of the activity this logger is created for.
   */
  private final String name;

  /**
   * The log directory.
   */
  private final File directory;

  /**
   * The internal logger.
   */
  private final Logger logger;

  /**
   * Creates a new adaptor with the given name for the log.
   *
   * <p>This will create all the necessary logger (slf4j) to log various XLog elements.
   *
   * <p>This will create the log directory if it does not already exist.
   *
   * @param name The name of the activity (used for log directory name and logging).
   *
   * @throws IllegalStateException if the log directory cannot be created, or does exist but is not
   *         a directory (IO issues).
   */
  protected XLoggerAdaptor(String name) {
    this.name = name.toLowerCase();
    this.logger = LoggerFactory.getLogger("OBVAVIK."+name);
    // Ensure the existence of a log directory
    this.directory = new File(Location.getFolder(), this.getLogDirectory());
    if (!this.directory.exists() && !directory.mkdirs()) {
      throw new IllegalStateException("Invalid log directory: " + this.directory.getAbsolutePath());
    } else if (!this.directory.isDirectory()) {
      throw new IllegalStateException("Invalid log directory (not a folder): " + this.directory.getAbsolutePath());
    }
    // Announce we're starting
    this.logger.info(MarkerFactory.getMarker("comment"), "ObvaVik restarting");
    // Add to the list of adaptors
    ADAPTORS.add(this);
  }

  /**
   * @return The name of the directory to use within the logs folder
   */
  public final String getLogDirectory() {
    return this.name;
  }

  /**
   * @return The logs directory
   */
  public final File getDirectory() {
    return this.directory;
  }

  /**
   * @return the log file name, fixed to ensure that the file name is always [name].xlog.
   */
  public final String getLogFileName() {
    return this.name + ".xlog";
  }

  /**
   * @return the internal slf4j logger.
   */
  public final Logger getLogger() {
    return this.logger;
  }

  // Log methods
  // -----------

  /**
   * Sends this object to the logger with level DEBUG.
   *
   * @param xlog  the object to log, never <code>null</code>
   */
  public final void debug(XLoggable xlog) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.debug(SELF, xlog);
  }

  /**
   * Sends this object to the logger with level INFO.
   *
   * @param xlog  the object to log, never <code>null</code>
   */
  public final void info(XLoggable xlog) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.info(SELF, xlog);
  }

  /**
   * Sends this object to the logger with level WARN.
   *
   * @param xlog  the object to log, never <code>null</code>
   */
  public final void warn(XLoggable xlog) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.warn(SELF, xlog);
  }

  /**
   * Sends this object to the logger with level ERROR.
   *
   * @param xlog  the object to log, never <code>null</code>
   */
  public final void error(XLoggable xlog) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.error(SELF, xlog);
  }

  /**
   * Sends this object to the logger with level DEBUG.
   *
   * @param xlog     the object to log, never <code>null</code>
   * @param throwable the thrown exception.
   */
  public final void debug(XLoggable xlog, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.debug(SELF, xlog, throwable);
  }

  /**
   * Sends this object to the logger with level INFO.
   *
   * @param xlog     the object to log, never <code>null</code>
   * @param throwable the thrown exception.
   */
  public final void info(XLoggable xlog, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.info(SELF, xlog, throwable);
  }

  /**
   * Sends this object to the logger with level WARN.
   *
   * @param xlog     the object to log, never <code>null</code>
   * @param throwable the thrown exception.
   */
  public final void warn(XLoggable xlog, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.warn(SELF, xlog, throwable);
  }

  /**
   * Sends this object to the logger with level ERROR.
   *
   * @param xlog     the object to log, never <code>null</code>
   * @param throwable the thrown exception.
   */
  public final void error(XLoggable xlog, Throwable throwable) {
    this.lastChecked = System.currentTimeMillis();
    this.logger.error(SELF, xlog, throwable);
  }

  /**
   * Ensures that at least one hour has passed since each log was saved,
   * and if not, sends an empty line to the logger to trigger the file rollup
   * of these logs.
   *
   * This will only roll over logs that are not regularly written to,
   * i.e. the inactive logs.
   */
  protected static void ensureRollover() {
    long hour = 60 * 60 * 1000L;
    long now = System.currentTimeMillis();
    for (XLoggerAdaptor adaptor : ADAPTORS) {
      if (now - adaptor.lastChecked > hour) {
        adaptor.logger.info(MarkerFactory.getMarker("silent"), "");
        adaptor.lastChecked = now;
      }
    }
  }

}
