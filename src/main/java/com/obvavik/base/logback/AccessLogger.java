package com.obvavik.base.logback;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An access logger to track accesses during a controller to a model object and store status and time.
 *
 */
public final class AccessLogger extends XLoggerAdaptor {

  /**
   * Singleton instance.
   */
  private static final AccessLogger SINGLETON = new AccessLogger();

  /**
   * Constructs a new logger named "Access".
   */
  private AccessLogger() {
    super("Access");
  }

  public static AccessLogger getInstance() {
    return SINGLETON;
  }

  public static void track(@Nullable AccessEvent access) {
    if (access == null) return;

    AccessLogger logger = getInstance();
    int status = access.getStatus();

    // Log level depends on the HTTP status
    if (status >= 500) {
      logger.error(access);
    } else if (status >= 400) {
      logger.warn(access);
    } else {
      logger.info(access);
    }
  }
}
