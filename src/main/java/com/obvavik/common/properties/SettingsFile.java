package com.obvavik.common.properties;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The settings files that {@link Settings} serves.
 *
 * <p>Each one is the properties file named after the constant, in lower case with "-" for "_"
 * (for example <code>project-default.properties</code>), read from the web-app folder's
 * <code>WEB-INF/config/</code>, or else from the default shipped next to this class.
 */
@NonNullByDefault
public enum SettingsFile {

  /** The group properties that can be set, with their default values. */
  GROUP,

  /** The media types of file extensions: <code>extension=type/subtype</code>. */
  MIME,

  /** The default properties of projects. */
  PROJECT_DEFAULT

}
