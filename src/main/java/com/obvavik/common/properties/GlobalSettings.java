package com.obvavik.common.properties;

import java.io.File;
import java.util.Properties;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The global settings of the application: the properties file <code>WEB-INF/config/global.properties</code>
 * in the web-app folder set by {@link Settings#setup(File, File)}.
 *
 * <p>The file is read again when it changes. Values are trimmed; empty values count as not set.
 */
@NonNullByDefault
public final class GlobalSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettings.class);

  private GlobalSettings() {}

  /**
   * Returns a global setting.
   *
   * @param key The name of the setting
   * @return the value or <code>null</code> if it is not set
   */
  public static @Nullable String get(String key) {
    String value = properties().getProperty(key);
    return value == null || value.isBlank() ? null : value.trim();
  }

  /**
   * Returns a global setting.
   *
   * @param key The name of the setting
   * @param def The value to return if it is not set
   * @return the value or the default
   */
  public static String getString(String key, String def) {
    String value = get(key);
    return value != null ? value : def;
  }

  /**
   * Returns a global setting as an integer.
   *
   * @param key The name of the setting
   * @param def The value to return if it is not set or not an integer
   * @return the value or the default
   */
  public static int getInt(String key, int def) {
    String value = get(key);
    if (value == null) return def;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      LOGGER.warn("Global setting {} is not an integer: {}", key, value);
      return def;
    }
  }

  /**
   * Returns a global setting as a boolean.
   *
   * @param key The name of the setting
   * @param def The value to return if it is not set or neither "true" nor "false"
   * @return the value or the default
   */
  public static boolean getBoolean(String key, boolean def) {
    String value = get(key);
    if ("true".equalsIgnoreCase(value)) return true;
    if ("false".equalsIgnoreCase(value)) return false;
    return def;
  }

  /**
   * Returns the path prefix of the site's URLs, such as "/ps".
   *
   * @return the <code>sitePrefix</code> setting without a final "/", "/ps" by default
   */
  public static String getSitePrefix() {
    String prefix = getString("sitePrefix", "/ps");
    return prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
  }

  /**
   * Returns the name of the global template, which applies to all projects.
   *
   * @return the <code>globalTemplate</code> setting or <code>null</code> if it is not set
   */
  public static @Nullable String getGlobalTemplate() {
    return get("globalTemplate");
  }

  /**
   * Returns the name of the global template, which applies to all projects.
   *
   * @param def The name to return if it is not set
   * @return the <code>globalTemplate</code> setting or the default
   */
  public static String getGlobalTemplate(String def) {
    return getString("globalTemplate", def);
  }

  private static Properties properties() {
    String config = "WEB-INF" + File.separator + "config" + File.separator + "global.properties";
    return Settings.load(new File(Settings.getContextPath(), config), null);
  }

}
