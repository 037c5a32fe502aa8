package com.obvavik.common.properties;

import com.obvavik.common.util.Rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The folders of the application and the settings files it reads.
 *
 * <p>{@link #setup(File, File)} must be called once at start, before any other method, with the web-app
 * folder (templates under <code>WEB-INF/config/template/</code>, state under <code>WEB-INF/state/</code>,
 * settings under <code>WEB-INF/config/</code>) and the document folder.
 *
 * <p>The server and document addresses are the global settings <code>serverScheme</code> (default "http"),
 * <code>serverHost</code> (default the <code>webSiteAddress</code>, else "localhost"), <code>serverPort</code>
 * (default the scheme's), <code>documentScheme</code> (default the server scheme) and <code>documentPort</code>
 * (default -1).
 */
@NonNullByDefault
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** Properties loaded, by file path (or resource name), with the stamp of the file when it was read. */
  private static final Map<String, Loaded> LOADED = new ConcurrentHashMap<>();

  private static volatile @Nullable File webapp;

  private static volatile @Nullable File documents;

  private Settings() {}

  /**
   * Sets where the application reads and writes its files; later calls replace the folders and forget the
   * settings read so far.
   *
   * @param webappFolder    The web-app folder
   * @param documentsFolder The document folder
   */
  public static void setup(File webappFolder, File documentsFolder) {
    webapp = webappFolder.getAbsoluteFile();
    documents = documentsFolder.getAbsoluteFile();
    LOADED.clear();
    LOGGER.info("Settings: web-app folder {}, document folder {}", webapp, documents);
  }

  /**
   * Returns the path of the web-app folder.
   *
   * @return the absolute path, ending with a separator
   * @throws IllegalStateException if the settings were not set up
   */
  public static String getContextPath() {
    return folder(webapp).getPath() + File.separator;
  }

  /**
   * Returns the path of the document folder.
   *
   * @return the absolute path, without a final separator
   * @throws IllegalStateException if the settings were not set up
   */
  public static String getDocumentPath() {
    return folder(documents).getPath();
  }

  /**
   * Returns the scheme of this server.
   *
   * @return the <code>serverScheme</code> global setting, "http" by default
   */
  public static String getServerScheme() {
    return GlobalSettings.getString("serverScheme", "http");
  }

  /**
   * Returns the host name of this server.
   *
   * @return the <code>serverHost</code> global setting, by default the <code>webSiteAddress</code> or "localhost"
   */
  public static String getServerHost() {
    return GlobalSettings.getString("serverHost", GlobalSettings.getString("webSiteAddress", "localhost"));
  }

  /**
   * Returns the port of this server.
   *
   * @return the <code>serverPort</code> global setting, by default the default port of the server scheme
   */
  public static int getServerPort() {
    return GlobalSettings.getInt("serverPort", Rules.getDefaultPort(getServerScheme()));
  }

  /**
   * Returns the scheme of the document URLs.
   *
   * @return the <code>documentScheme</code> global setting, by default the server scheme
   */
  public static String getDocumentScheme() {
    return GlobalSettings.getString("documentScheme", getServerScheme());
  }

  /**
   * Returns the port of the document URLs.
   *
   * @return the <code>documentPort</code> global setting, -1 (the scheme's default) if not set
   */
  public static int getDocumentPort() {
    return GlobalSettings.getInt("documentPort", -1);
  }

  /**
   * Returns the properties of a settings file.
   *
   * @param file The settings file
   * @return the properties, shared: callers must not change them (an empty set if the file cannot be read)
   */
  public static Properties getProperties(SettingsFile file) {
    String name = file.name().toLowerCase(Locale.ROOT).replace('_', '-') + ".properties";
    return load(new File(getContextPath(), "WEB-INF" + File.separator + "config" + File.separator + name), name);
  }

  /**
   * Returns the keys of a settings file.
   *
   * @param file The settings file
   * @return the keys
   */
  public static Enumeration<Object> keys(SettingsFile file) {
    return getProperties(file).keys();
  }

  /**
   * Returns a value of a settings file.
   *
   * @param file The settings file
   * @param key  The key
   * @return the value or <code>null</code> if the key is not set
   */
  public static @Nullable String get(SettingsFile file, String key) {
    return getProperties(file).getProperty(key);
  }

  /**
   * Returns a value of a settings file.
   *
   * @param file The settings file
   * @param key  The key
   * @param def  The value to return if the key is not set
   * @return the value or the default
   */
  public static String getString(SettingsFile file, String key, String def) {
    return getProperties(file).getProperty(key, def);
  }

  /**
   * Loads properties from a file, or else from a resource next to this class, and keeps them until the file
   * changes or the settings are set up again.
   *
   * @param file     The properties file
   * @param resource The name of the resource to read if the file does not exist, if any
   * @return the properties, empty if neither can be read
   */
  static Properties load(File file, @Nullable String resource) {
    long modified = file.lastModified();
    long length = file.length();
    Loaded loaded = LOADED.get(file.getPath());
    if (loaded != null && loaded.modified() == modified && loaded.length() == length) return loaded.properties();
    Properties properties = new Properties();
    try (InputStream in = modified != 0 ? new FileInputStream(file)
        : resource != null ? Settings.class.getResourceAsStream(resource) : null) {
      if (in != null) properties.load(in);
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.warn("Unable to read settings from {}", file, ex);
    }
    LOADED.put(file.getPath(), new Loaded(modified, length, properties));
    return properties;
  }

  private static File folder(@Nullable File folder) {
    if (folder == null) throw new IllegalStateException("Settings.setup(webapp, documents) has not been called");
    return folder;
  }

  /** Properties read from a file, with the file's modification time and length at the time. */
  private record Loaded(long modified, long length, Properties properties) {}

}
