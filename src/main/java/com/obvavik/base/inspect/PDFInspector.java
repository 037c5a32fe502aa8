/*
 * Reads a PDF with PDFBox and turns its Document Information Dictionary into a flat map of string
 * attributes keyed `meta.docinfo-<field>`. inspect loads the document, copies seven standard
 * fields through the two addAttribute overloads, then adds every other dictionary key whose
 * lower-cased name is not in COMMON_FIELDS. Text values are trimmed and blank ones dropped, while
 * dates are formatted with ISO8601.DATETIME.
 */
package com.obvavik.base.inspect;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * Inspect the metadata of PDF files with Apache PDFBox.
 *
 * <p>This class looks through the Document Information Dictionary for
 * metadata information.
 */
public class PDFInspector implements FileInspector {

  /**
   * Prefix use for attributes holding metadata values.
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * List of common fields found in the document information dictionary.
   *
   * <pre>
   *   <ul>
   *     <li>Author</li>
   *     <li>CreationDate</li>
   *     <li>Creator</li>
   *     <li>Keywords</li>
   *     <li>ModDate</li>
   *     <li>Subject</li>
   *     <li>Title</li>
   *   </ul>
   * </pre>
   */
  private static final Collection<String> COMMON_FIELDS = new ArrayList<>();

  static {
    // Entries are lower case so that the loop in inspect can compare them with
    // field.toLowerCase(); a key such as `Author` or `AUTHOR` counts as common and is not added a
    // second time.
    COMMON_FIELDS.add("author");
    COMMON_FIELDS.add("creationdate");
    COMMON_FIELDS.add("creator");
    COMMON_FIELDS.add("keywords");
    COMMON_FIELDS.add("moddate");
    COMMON_FIELDS.add("subject");
    COMMON_FIELDS.add("title");
  }

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    Map<String, String> attributes = new HashMap<>();
    // try-with-resources closes the PDDocument even if reading the fields throws; a load failure
    // propagates as IOException and no map is returned.
    try (PDDocument doc = PDDocument.load(file)) {
      PDDocumentInformation docinfo = doc.getDocumentInformation();
      if (docinfo != null) {
        addAttribute(attributes, "docinfo-"+ "author",   docinfo.getAuthor());
        addAttribute(attributes, "docinfo-"+ "creationdate", docinfo.getCreationDate());
        addAttribute(attributes, "docinfo-"+ "creator",      docinfo.getCreator());
        addAttribute(attributes, "docinfo-"+ "keywords",     docinfo.getKeywords());
        addAttribute(attributes, "docinfo-"+ "moddate",      docinfo.getModificationDate());
        addAttribute(attributes, "docinfo-"+ "subject",      docinfo.getSubject());
        addAttribute(attributes, "docinfo-"+ "title",    docinfo.getTitle());

        // Custom keys keep their original case in the attribute name, so key `Company` becomes
        // `meta.docinfo-Company`.
        for (String field : docinfo.getMetadataKeys()) {
          if (!COMMON_FIELDS.contains(field.toLowerCase())) {
            addAttribute(attributes, "docinfo-"+ field, docinfo.getCustomMetadataValue(field));
          }
        }
      }
    }
    return attributes;
  }

  /**
   * Null, empty or whitespace-only values are skipped, so an absent field leaves no key rather
   * than an empty entry.
   */
  private void addAttribute(Map<String, String> attributes, String name, String value) {
    if (name != null && value != null && !value.trim().isEmpty()) {
      attributes.put(META_ATTRIBUTE_PREFIX + name, value.trim());
    }
  }

  private void addAttribute(Map<String, String> attributes, String name, Calendar value) {
    if (name != null && value != null) {
      // value.getTime().getTime() gives epoch milliseconds, which is what the formatter receives.
      attributes.put(META_ATTRIBUTE_PREFIX + name, ISO8601.DATETIME.format(value.getTime().getTime()));
    }
  }

}
