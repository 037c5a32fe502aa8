package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a facade to inspect different file types.
 *
 * <p>This class just wraps specific inspectors for different file types, currently:
 * <ul>
 *   <li>PSML - using {@link PSMLFileInspector}
 *   <li>docx, pptx and xlsx - using {@link OfficeDocumentInspector}
 *   <li>jpg, jpeg, webp, gif, png - using {@link ImageInspector}
 *   <li>pdf - using {@link PDFInspector}
 * </ul>
 *
 */
public final class FileInspection {

  /**
   * To log errors.
   */
  static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  /**
   * The collection of available inspectors.
   */
  private static Map<String, FileInspector> inspectors = new HashMap<>();

  static {
    // Keys must be lowercase because both lookups lowercase the name before matching.
    inspectors.put("psml", new PSMLFileInspector());
    inspectors.put("docx", new OfficeDocumentInspector());
    inspectors.put("xlsx", new OfficeDocumentInspector());
    inspectors.put("pptx", new OfficeDocumentInspector());
    inspectors.put("jpg", new ImageInspector());
    inspectors.put("jpeg", new ImageInspector());
    inspectors.put("webp", new ImageInspector());
    inspectors.put("gif", new ImageInspector());
    inspectors.put("png", new ImageInspector());
    inspectors.put("pdf", new PDFInspector());
  }

  private FileInspection() {
  }

  /**
   * Inspect a PSML file and returns all values.
   *
   * <p>The 2nd parameter must be set for this method to inspect binary files.
   *
   * <p>If the file is a PSML file, its content is inspected and returned; otherwise (or if
   * that inspection fails) the PSML metadata descriptor is inspected instead.
   *
   * <p>It also removes a few unnecessary properties that were being set from the pre-existing
   * metadata.
   *
   * @param file     The file path
   * @param metadata An optional descriptor (in PSML) for that file
   *
   * @return the set of attributes.
   */
  public static Map<String, String> inspectPSML(File file, File metadata) {
    // A missing file returns an empty map even when a metadata descriptor exists.
    if (!file.exists()) {
      return new HashMap<>();
    }

    if (file.getName().toLowerCase().endsWith(".psml")) {
      try {
        // Copied so the caller gets a HashMap it can modify.
        return new HashMap<>(inspectors.get("psml").inspect(file));
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }

    // Reached for non-PSML files, or when inspecting the PSML file itself threw.
    if (metadata != null && metadata.isFile() && metadata.exists() && metadata.getName().endsWith(".psml")) {
      try {
        HashMap<String, String> attributes = new HashMap<>(inspectors.get("psml").inspect(metadata));
        // These descriptor entries are removed so they are not returned as attributes of the
        // described file.
        attributes.remove("behavior");
        attributes.remove("extension");
        attributes.remove("filename");
        return attributes;
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", metadata.getName(), ex.getLocalizedMessage(), ex);
      }
    }

    return new HashMap<>();
  }

  /**
   * Retrieves the inspector for the file and uses it to inspect the file, returning
   * a map of meta attributes relating to the file.
   *
   * @param file The file to inspect
   *
   * @return the map of attributes returned by the inspection.
   */
  public static Map<String, String> inspect(File file) {
    // Callers always receive a non-null, modifiable map.
    Map<String, String> attributes = new HashMap<>();

    // The extension is the text after the last dot, lowercased, so "Report.PDF" looks up "pdf"; a
    // name with no dot uses the whole lowercased name as the key.
    String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
    FileInspector inspector = inspectors.get(extension);
    if (inspector != null) {
      try {
        Map<String, String> inspected = inspector.inspect(file);
        // A null result is only logged, so callers still receive an empty map.
        if (inspected == null) {
          LOGGER.error("Failed to inspect file {}", file.getName());
        } else {
          attributes.putAll(inspected);
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }

    return attributes;
  }

}
