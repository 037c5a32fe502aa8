package com.obvavik.common.io;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A template: a named set of configuration files (zone {@link TemplateFiles.Zone#TEMPLATE}) and web resources
 * (zone {@link TemplateFiles.Zone#WEB}) that projects use, looked up through {@link TemplateFiles}.
 */
@NonNullByDefault
public final class Template {

  /** The default template, on which all others fall back. */
  public static final Template DEFAULT = new Template("default");

  /** The name of the template, which is the name of its folder in each zone. */
  final String name;

  /**
   * Creates a template.
   *
   * @param name The name of the template; <code>null</code> or "" for the default template
   * @throws IllegalArgumentException if the name is not a plain folder name
   */
  public Template(@Nullable String name) {
    String n = name == null || name.isEmpty() ? "default" : name;
    if (n.indexOf('/') >= 0 || n.indexOf('\\') >= 0 || n.indexOf('\0') >= 0 || ".".equals(n) || "..".equals(n))
      throw new IllegalArgumentException("Invalid template name: " + n);
    this.name = n;
  }

}
