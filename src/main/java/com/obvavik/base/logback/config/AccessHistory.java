package com.obvavik.base.logback.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.status.WarnStatus;

import com.obvavik.common.properties.GlobalSettings;

import org.slf4j.LoggerFactory;

/**
 * A functional interface to lookup the number of history access (in days) for file appenders.
 *
 * <p>This is used in <code>logback*.xml</code> files as follows:
 * <pre>{@code <define name="historyAccess" class="com.obvavik.base.logback.config.AccessHistory" />}</pre>
 *
 * <p>The method returns the current history based on the global property
 * {@value #PROPERTY} or {@value #DEFAULT_VALUE}
 * days if the value is invalid.
 *
 * <p>A status report is always added to the logback status manager.
 */
public final class AccessHistory extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * Global property name.
   */
  public static final String PROPERTY = "logsAccessHistory";

  /**
   * Default value for the logs access history.
   */
  public static final String DEFAULT_VALUE = "7";

  @Override
  public String getPropertyValue() {
    String history = GlobalSettings.getString(PROPERTY, DEFAULT_VALUE);
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager status = context.getStatusManager();
    try {
      Integer.parseInt(history);
    } catch (NumberFormatException ex) {
      status.add(new WarnStatus("logsAccessHistory global property value '"+history+"' is not a valid number", this));
      history = DEFAULT_VALUE;
    }
    status.add(new InfoStatus("logsAccessHistory global property level set to "+history, this));
    return history;
  }
}
