package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspects an Office document and returns meta properties (docx, pptx and xlsx).
 *
 * <p>For example, the file "Sydney - First event.docx" is converted into the following
 * attributes:
 *
 * <pre>{@code
 *   meta.dc-title                = "Sydney - First event"
 *   meta.dc-description          = "Overview of the first event in Sydney"
 *   meta.dc-creator              = "John Doe"
 *   meta.cp-keywords             = "Sydney; first event; Parkes"
 *   meta.cp-category             = "questionnaire"
 *   meta.dc-subject              = "Sydney Events"
 *   meta.dcterms-created         = "2023-05-09T00:36:00Z"
 *   meta.dcterms-modified        = "2023-05-15T04:56:00Z"
 *   meta.cp-revision             = "3"
 *   meta.cp-version              = "15.0000"
 * }</pre>
 *
 * <p>If the file is missing some of the meta data, such as category, description, etc. then they will
 * not be set as attributes.
 *
 */
public class OfficeDocumentInspector implements FileInspector {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OfficeDocumentInspector.class);

  /**
   * Prefix for meta attributes.
   */
  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  private static final String PROP_FILE_PATH = "docProps/core.xml";

  private static final Map<String, String> PROPERTIES_NAMESPACES = new HashMap<>();
  private static final Map<String, String> PROPERTIES_TO_LOAD = new HashMap<>();

  static {
    PROPERTIES_NAMESPACES.put("dc", "http://purl.org/dc/elements/1.1/");
    PROPERTIES_NAMESPACES.put("dcterms", "http://purl.org/dc/terms/");
    PROPERTIES_NAMESPACES.put("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");

    PROPERTIES_TO_LOAD.put("title", "dc");
    PROPERTIES_TO_LOAD.put("description", "dc");
    PROPERTIES_TO_LOAD.put("creator", "dc");
    PROPERTIES_TO_LOAD.put("subject", "dc");

    PROPERTIES_TO_LOAD.put("created", "dcterms");
    PROPERTIES_TO_LOAD.put("modified", "dcterms");

    PROPERTIES_TO_LOAD.put("keywords", "cp");
    PROPERTIES_TO_LOAD.put("category", "cp");
    PROPERTIES_TO_LOAD.put("revision", "cp");
    PROPERTIES_TO_LOAD.put("version", "cp");
  }

  /**
   * Inspects a specific Office file to pull values out
   */
  @Override
  public Map<String, String> inspect(File file) throws IOException {
    return parsePropertiesFile(file, StandardCharsets.UTF_8);
  }

  /**
   * Extract the values from a file
   *
   * @param file     The file to parse
   * @param encoding The encoding to use
   *
   * @return the map of values parsed
   */
  private Map<String, String> parsePropertiesFile(File file, Charset encoding) {
    try (ZipFile zip = new ZipFile(file, encoding)) {
      ZipEntry props = zip.getEntry(PROP_FILE_PATH);
      if (props != null) {
        return parse(zip.getInputStream(props));
      } else {
        LOGGER.warn("Invalid Office document {}, ObvaVik cannot find the {} file", file.getName(), PROP_FILE_PATH);
      }

    } catch (XMLStreamException ex) {
      LOGGER.warn("Invalid Office document {}, ObvaVik cannot parse the {} file", file.getName(), PROP_FILE_PATH);

    } catch (Exception ex) {
      if ("MALFORMED".equals(ex.getMessage()) && StandardCharsets.UTF_8.equals(encoding)) {
        Charset other;
        try {
          other = Charset.forName("CP437");
        } catch (UnsupportedCharsetException ex2) {
          other = StandardCharsets.ISO_8859_1;
        }
        return parsePropertiesFile(file, other);

      } else {
        LOGGER.warn("Invalid Office document {}, ObvaVik cannot read the file because of a suspicious encoding", file.getName());
      }
    }
    return Collections.emptyMap();
  }

  /**
   * Return the values provided in an Office property file.
   *
   * @param input The XML property file
   *
   * @return the map of values parsed
   *
   * @throws IOException        if the property file cannot be read
   * @throws XMLStreamException If the XML cannot be parsed
   */
  private static Map<String, String> parse(InputStream input) throws IOException, XMLStreamException {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);

    // real values
    Map<String, String> attributes = new HashMap<>();

    try {
      XMLStreamReader xml = factory.createXMLStreamReader(input);
      do {
        xml.next();
        if (xml.isStartElement()) {
          String element = xml.getLocalName();
          String ns = PROPERTIES_TO_LOAD.get(element);
          // check namespace is the one we want
          if (ns != null && PROPERTIES_NAMESPACES.get(ns).equals(xml.getNamespaceURI())) {
            String value = text(xml, element);
            if (!value.isEmpty()) {
              attributes.put(META_ATTRIBUTE_PREFIX + ns + "-" + element, value);
            }
          }
        }
      } while (xml.hasNext());
    } finally {
      input.close();
    }
    return attributes;
  }

  /**
   * Return the text contains in the element (without stopping at the first subelement).
   *
   * @param xml         The XML reader
   * @param elementName The current element name
   *
   * @return the complete element text
   *
   * @throws XMLStreamException Is the XML cannot be parsed
   */
  private static String text(XMLStreamReader xml, String elementName)
      throws XMLStreamException {
    StringBuilder sb = new StringBuilder();
    do {
      xml.next();
      if (xml.isCharacters()) {
        String text = xml.getText();
        if (text != null && !text.trim().isEmpty()) {
          sb.append(xml.getText());
        }
      }
    } while (xml.hasNext() && (!xml.isEndElement() || !elementName.equals(xml.getLocalName())));
    return sb.toString();
  }

}
