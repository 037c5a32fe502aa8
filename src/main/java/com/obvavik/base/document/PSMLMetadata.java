package com.obvavik.base.document;

import com.obvavik.base.inspect.FileInspection;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * A tool to help process PSML content.
 *
 */
public class PSMLMetadata {

  /**
   * Private logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLMetadata.class);

  /**
   * Creates a metadata files for the original file using the template in the specified group.
   *
   * <p>The result of the match will be written to the given output stream, which is closed afterwards.
   *
   * @param original    The original file.
   * @param groupTemplate The path to the group's template
   * @param groupName   The name of the group this file is in.
   * @param metadata    The metadata content of the file.
   *
   * @return {@code true} if the metadata was written to the output stream.
   */
  public static boolean generateMetadataFile(File original, String groupTemplate, String groupName, OutputStream metadata) {
    String extension = original.getName().substring(original.getName().lastIndexOf('.') + 1);
    // Look for the template file
    File mediaTemplate = PSMLFiles.findExtensionMediaTemplate(groupTemplate, extension);
    if (mediaTemplate == null)
      return false;
    String mediaTemplateContent;
    // Read the template file
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      Files.copy(mediaTemplate, stream);
    } catch (IOException ex) {
      LOGGER.error("Failed to read template file for {} in {}: {}", extension, groupName, ex.getLocalizedMessage(), ex);
      return false;
    }
    mediaTemplateContent = stream.toString(StandardCharsets.UTF_8);
    // Prepare params
    Map<String, String> params = new HashMap<>();
    boolean usesMetadata = mediaTemplateContent.contains("name=\"meta.")
        || mediaTemplateContent.contains("{$parammeta.");
    if (usesMetadata) {
      Map<String, String> atts = FileInspection.inspect(original);
      for (String name : atts.keySet()) {
        params.put(name, cleanValue(name, atts.get(name)));
      }
    }
    params.put("ps.filename", original.getName());
    params.put("ps.group", groupName);
    // Transform the template using the metadata
    Processor processor = new Processor(StandardCharsets.UTF_8);
    processor.setFailOnError(true);
    // Add current date and time
    long now = System.currentTimeMillis();
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));
    // Write the result
    PrintWriter output = new PrintWriter(new OutputStreamWriter(metadata, StandardCharsets.UTF_8));
    try {
      processor.process(new InputSource(new StringReader(mediaTemplateContent)), output, params);
    } catch (IOException | TemplateException ex) {
      LOGGER.error("Failed to create metadata content for {} in {}: {}", original.getName(), groupName,
          ex.getLocalizedMessage(), ex);
      return false;
    } finally {
      output.close(); // Make sure to flush!
    }
    return true;
  }

  /**
   * Clean metadata values, especially keywords that can be very long.
   *
   * <p>Keywords and titles are reduced to at most 250 characters.
   *
   * @param name  The metadata field name.
   * @param value The metadata field value.
   *
   * @return The cleaned value
   */
  private static String cleanValue(String name, String value) {
    if (value == null)
      return null;
    String clean;
    if ("meta.cp-keywords".equals(name) || "meta.docinfo-keywords".equals(name) || "meta.iptc-keywords".equals(name)) {
      // Remove spaces around , or ; and replace any other unsupported characters
      clean = value.replaceAll("\\s{0,50}[;,]\\s{0,50}", ",").replaceAll("[^a-zA-Z0-9_\\-,]", "_");
      // Find the last keyword
      int i = clean.lastIndexOf(',');
      while (clean.length() > 250 && i != -1) {
        // Try removing one
        clean = clean.substring(0, i);
        i = clean.lastIndexOf(',');
      }
      if (clean.length() > 250) {
        // We have gone too far
        clean = clean.substring(0, Math.min(clean.length(), 250));
      }
    } else if ("meta.dc-title".equals(name) || "meta.docinfo-title".equals(name) || "meta.exif-image-description".equals(name)) {
      // Just make sure that title has no more than 250 characters
      clean = value.substring(0, Math.min(value.length(), 250));
    } else {
      // Other values are kept as is
      clean = value;
    }
    return clean;
  }

}
