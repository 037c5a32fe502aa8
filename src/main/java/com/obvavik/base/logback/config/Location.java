package com.obvavik.base.logback.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.ErrorStatus;
import ch.qos.logback.core.status.InfoStatus;
import ch.qos.logback.core.status.StatusManager;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * A functional interface to lookup the log location.
 *
 * <p>This is used in <code>logback*.xml</code> files as follows:
 * <pre>{@code <define name="logs" class="com.obvavik.base.logback.config.Location" />}</pre>
 *
 * <p>The method returns the folder used for logs, using the {@link #getFolder()} method.
 *
 * <p>A status report is always added to the logback status manager.
 */
public final class Location extends PropertyDefinerBase implements PropertyDefiner {

  /**
   * The global property for the location of the logs folder.
   */
  public static final String LOGS_FOLDER_GLOBAL_PROPERTY = "logsFolder";

  @Override
  public String getPropertyValue() {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    StatusManager status = context.getStatusManager();

    File folder = getFolder();
    if (folder.exists() && !folder.isDirectory()) {
      status.add(new ErrorStatus("folder "+folder.getAbsolutePath()+" exists but is not a directory!", this));
    }
    String location = folder.getAbsolutePath();
    status.add(new InfoStatus("Logs will be send to: "+location, this));
    return location;
  }


  // static helpers ---------------------------------------------------------

  /**
   * Returns the folder where these will be stored.
   *
   * <p>If the <code>logsFolder</code> is defined, use it.
   * Otherwise, uses the <code>WEB-INF/state/logs/</code>
   * folder in the context.
   *
   * @return The logs folder.
   */
  public static File getFolder() {
    final String location = GlobalSettings.get(LOGS_FOLDER_GLOBAL_PROPERTY);
    return location != null ? new File(location) : getDefault();
  }

  /**
   * Returns the default folder for logs in the context: <code>WEB-INF/state/logs/</code>.
   *
   * @return The logs folder.
   */
  public static File getDefault() {
    File context = new File(Settings.getContextPath());
    return new File(context, "WEB-INF"+File.separatorChar+"state"+File.separatorChar+"logs");
  }

}
