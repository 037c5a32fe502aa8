package com.obvavik.base.logback.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.status.WarnStatus;

import com.obvavik.common.properties.GlobalSettings;

import org.slf4j.LoggerFactory;

/**
 * A functional interface to lookup the access level when creating a new access loggers.
 *
 * <p>This is used in <code>logback*.xml</code> files as follows:
 * <pre>{@code <define name="accessLevel" class="com.obvavik.base.logback.config.AccessLevel" />}</pre>
 *
 * <p>Any object in a <code>logback.xml</code> file, such as an appender or a logger, can use the value
 * of the defined variable. In these examples we are using {@code accessLevel}:
 *
 * <pre>{@code <logger name="accessLogger" level="${accessLevel}" />}</pre>
 *
 * <p>The method returns the current level based on the global property
 * {@value #PROPERTY}. If the property was not set or is invalid,
 * {@value #DEFAULT_VALUE} level is used.
 *
 * <p>A status report is always added to the logback status manager.
 */
public final class AccessLevel extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * Global property name.
   */
  public static final String PROPERTY = "logsAccessLevel";

  /**
   * Default level for access loggers.
   */
  public static final String DEFAULT_VALUE = "INFO";

  @Override
  public String getPropertyValue() {
    String level = GlobalSettings.getString(PROPERTY, DEFAULT_VALUE);
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager status = context.getStatusManager();
    if (Level.toLevel(level, null) == null) {
      status.add(new WarnStatus("logsAccessLevel global property value '"+level+"' is not a valid Level", this));
      level = DEFAULT_VALUE;
    }
    status.add(new InfoStatus("logsAccessLevel global property level set to "+level, this));
    return level;
  }
}
