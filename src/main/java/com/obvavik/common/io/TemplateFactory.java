package com.obvavik.common.io;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Finds which template a file of the web-app folder belongs to.
 */
@NonNullByDefault
public final class TemplateFactory {

  private TemplateFactory() {}

  /**
   * Returns the template of a location in the web-app folder, in any zone of {@link TemplateFiles}: for example
   * "WEB-INF/config/template/acme/label/label-config.xml" or "/template/acme/css/site.css" give "acme".
   *
   * @param location The path relative to the web-app folder
   * @return the template
   * @throws IllegalArgumentException if the location is not inside a template's folder
   */
  public static Template forLocation(String location) {
    String path = location.replace('\\', '/').replaceFirst("^/+", "");
    for (TemplateFiles.Zone zone : TemplateFiles.Zone.values()) {
      String folder = zone.folder + "/";
      int slash = path.indexOf('/', folder.length());
      if (path.startsWith(folder) && slash > folder.length()) return new Template(path.substring(folder.length(), slash));
    }
    throw new IllegalArgumentException("Not a template location: " + location);
  }

}
