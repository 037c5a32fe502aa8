package com.obvavik.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version history of the files of a template.
 *
 * <p>Each backup is a copy in <code>WEB-INF/state/history/{template}/{zone}/{path}.{UTC timestamp}</code> of the
 * web-app folder, for example <code>label/label-config.xml.20240331T170509123</code> in the "template" zone.
 */
@NonNullByDefault
public final class TemplateHistory {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateHistory.class);

  private static final DateTimeFormatter STAMP =
      DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmssSSS").withZone(ZoneOffset.UTC);

  private final TemplateFiles files;

  /**
   * Creates the history of the files of a template.
   *
   * @param files The files of the template
   */
  public TemplateHistory(TemplateFiles files) {
    this.files = files;
  }

  /**
   * Keeps a copy of the current version of a file of the template.
   *
   * @param zone The zone of the file
   * @param path The path of the file in the template's folder of that zone
   * @return the copy
   * @throws IOException if the file does not exist or cannot be copied
   */
  public File backup(TemplateFiles.Zone zone, String path) throws IOException {
    File source = TemplateFiles.get(this.files.template, zone, this.files.webapp, path);
    if (!source.isFile()) throw new FileNotFoundException("No template file to back up: " + source);
    File folder = new File(this.files.webapp, "WEB-INF/state/history/" + this.files.template.name + "/"
        + zone.name().toLowerCase(Locale.ROOT));
    File target = TemplateFiles.resolve(folder, path + "." + STAMP.format(Instant.now()));
    File parent = target.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Unable to create folder " + parent);
    java.nio.file.Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    LOGGER.debug("Template file {} backed up to {}", source, target);
    return target;
  }

}
