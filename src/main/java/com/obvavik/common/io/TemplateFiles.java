package com.obvavik.common.io;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Finds the files of a template under the web-app folder.
 *
 * <p>Each zone holds one folder per template: <code>WEB-INF/config/template/{name}/</code> for the
 * {@link Zone#TEMPLATE} zone and <code>template/{name}/</code> for the {@link Zone#WEB} zone. A file is looked
 * up in the template, then in the global template, then in the default template.
 */
@NonNullByDefault
public final class TemplateFiles {

  /**
   * The zones of a template.
   */
  public enum Zone {

    /** The configuration files, private to the server. */
    TEMPLATE("WEB-INF/config/template"),

    /** The resources served on the web. */
    WEB("template");

    /** The folder of the zone, relative to the web-app folder. */
    final String folder;

    Zone(String folder) {
      this.folder = folder;
    }

  }

  /** The template. */
  final Template template;

  /** The web-app folder. */
  final File webapp;

  /**
   * Creates the files of a template in the web-app folder of the {@link Settings}.
   *
   * @param template The name of the template (<code>null</code> for the default template)
   */
  public TemplateFiles(@Nullable String template) {
    this(new Template(template));
  }

  /**
   * Creates the files of a template in the web-app folder of the {@link Settings}.
   *
   * @param template The template
   */
  public TemplateFiles(Template template) {
    this(template, new File(Settings.getContextPath()));
  }

  /**
   * Creates the files of a template.
   *
   * @param template The template
   * @param webapp   The web-app folder
   */
  public TemplateFiles(Template template, File webapp) {
    this.template = template;
    this.webapp = webapp;
  }

  /**
   * Returns the folder of this template in a zone.
   *
   * @param zone The zone
   * @return the folder (it may not exist)
   */
  public File get(Zone zone) {
    return root(this.template, zone, this.webapp);
  }

  /**
   * Finds a configuration file of this template, falling back on the global and default templates.
   *
   * @param path The path relative to the template's folder
   * @return the first existing file or <code>null</code>
   */
  public @Nullable File findFile(String path) {
    return find(this.template, Zone.TEMPLATE, this.webapp, path);
  }

  /**
   * Finds a configuration file of a template, falling back on the global and default templates.
   *
   * @param template The template
   * @param webapp   The web-app folder
   * @param path     The path relative to the template's folder
   * @return the first existing file or <code>null</code>
   */
  public static @Nullable File findFile(Template template, File webapp, String path) {
    return find(template, Zone.TEMPLATE, webapp, path);
  }

  /**
   * Returns where a configuration file belongs in a template, for writing it.
   *
   * @param template The template
   * @param webapp   The web-app folder
   * @param path     The path relative to the template's folder
   * @return the file (it may not exist)
   */
  public static File getFile(Template template, File webapp, String path) {
    return get(template, Zone.TEMPLATE, webapp, path);
  }

  /**
   * Returns a file or folder of a template in a zone, without any fallback.
   *
   * @param template The template
   * @param zone     The zone
   * @param webapp   The web-app folder
   * @param path     The path relative to the template's folder
   * @return the file (it may not exist)
   * @throws IllegalArgumentException if the path leads out of the template's folder
   */
  public static File get(Template template, Zone zone, File webapp, String path) {
    return resolve(root(template, zone, webapp), path);
  }

  /**
   * Finds a file or folder of a template in a zone, falling back on the global and default templates.
   *
   * @param template The template
   * @param zone     The zone
   * @param webapp   The web-app folder
   * @param path     The path relative to the template's folder
   * @return the first existing file or folder or <code>null</code>
   */
  public static @Nullable File find(Template template, Zone zone, File webapp, String path) {
    List<String> names = new ArrayList<>(3);
    names.add(template.name);
    String global = GlobalSettings.getGlobalTemplate();
    if (global != null && !names.contains(global)) names.add(global);
    if (!names.contains(Template.DEFAULT.name)) names.add(Template.DEFAULT.name);
    for (String name : names) {
      File file = get(new Template(name), zone, webapp, path);
      if (file.exists()) return file;
    }
    return null;
  }

  /**
   * Resolves a relative path in a folder.
   *
   * @param folder The folder
   * @param path   The path, with "/" or the system separator, a leading separator being ignored
   * @return the file
   * @throws IllegalArgumentException if the path leads out of the folder
   */
  static File resolve(File folder, String path) {
    Path root = folder.toPath().toAbsolutePath().normalize();
    Path file = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
    if (!file.startsWith(root)) throw new IllegalArgumentException("Path outside the template folder: " + path);
    return file.toFile();
  }

  private static File root(Template template, Zone zone, File webapp) {
    return new File(webapp, zone.folder.replace('/', File.separatorChar) + File.separator + template.name);
  }

}
