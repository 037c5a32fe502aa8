/*
 * Extracts metadata from a PSML document by acting as a SAX handler. Both inspect methods create a
 * fresh PSMLFileInspector, pass it to XMLHelpers.parse and return its psmlAttributes map. During
 * parsing, the flags inDocumentinfo, inURI and inMetadata are set and cleared by the start and end
 * of their elements and choose which branch handles nested elements. Character data is collected
 * only while the text buffer is non-null, and currentProperty gathers values until its closing tag
 * adds it to metadataProperties. A FoundationException during parsing is logged and the attributes
 * gathered so far are returned.
 */
package com.obvavik.base.inspect;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * File inspector for returning the metadata in PSML.
 */
public class PSMLFileInspector extends  DefaultHandler implements FileInspector {

  /**
   * Flat result map, written only through setAttribute, so null or empty values never appear; a
   * later write for the same key replaces the earlier one, as happens with behavior.
   */
  private final Map<String, String> psmlAttributes = new HashMap<>();

  /**
   * Properties collected from the metadata section; they are not part of the map returned by the
   * inspect methods.
   */
  private final List<PSMLProperty> metadataProperties = new ArrayList<>();

  private boolean inDocumentinfo = false;
  private boolean inURI    = false;
  private boolean inMetadata   = false;

  /**
   * Non-null only between the start and end of a named property inside metadata; a property
   * without a name attribute is ignored along with its children.
   */
  private PSMLProperty currentProperty = null;

  /**
   * When null, character data is discarded; startElement creates a buffer for value elements and
   * for other children of uri, and endElement consumes it and resets it to null.
   */
  private StringBuilder text = null;

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    // Parsing uses a separate handler instance, so each call starts from empty state and this
    // instance's fields are left untouched.
    PSMLFileInspector inspector = new PSMLFileInspector();
    InputStream in = FileUtils.openInputStream(file);
    try {
      XMLHelpers.parse(in, inspector);
    } catch (FoundationException ex) {
      FileInspection.LOGGER.error("Failed to load metadata from PSML file: {}", file.getName(), ex);
    } finally {
      in.close();
    }
    // After a logged FoundationException, the partial map is still returned.
    return inspector.psmlAttributes;
  }

  /**
   * Inspect a XML stream to extract metadata information.
   *
   * @param in The stream to the XML file to parse and inspect.
   *
   * @return A map of metadata attributes extracted from the stream.
   *
   * @throws IOException If any problem occurs while parsing the file or stream.
   */
  public static Map<String, String> inspect(InputStream in) throws IOException {
    PSMLFileInspector inspector = new PSMLFileInspector();
    try {
      // parse the file
      XMLHelpers.parse(in, inspector);

    } catch (FoundationException ex) {
      FileInspection.LOGGER.error("Failed to load metadata from PSML stream", ex);

    } finally {
      // The caller's stream is closed here, on success and on failure.
      in.close();
    }
    return inspector.psmlAttributes;
  }

  /**
   * This list is filled only on an instance that was itself used as the parse handler; the inspect
   * methods parse with a new instance, so it stays empty on the inspector they are called on.
   */
  public List<PSMLProperty> getMetadataProperties() {
    return this.metadataProperties;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text arriving outside a buffered element is dropped.
    if (this.text != null) {
      this.text.append(ch, start, length);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // A missing type or `default` becomes an empty string, giving behavior `psml--`; type
    // `references` gives `psml-references-`.
    if ("document".equals(localName)) {
      setAttribute("level", attributes.getValue("level"));
      String doctype = attributes.getValue("type");
      if (doctype != null && !"default".equalsIgnoreCase(doctype)) {
        setAttribute("document-type", doctype);
      } else {
        doctype = "";
      }
      setAttribute("behavior",  "psml-"+ doctype +"-");

    } else if ("documentinfo".equals(localName)) {
      this.inDocumentinfo = true;

    } else if ("metadata".equals(localName)) {
      // has-metadata is set even when the metadata element holds no properties.
      setAttribute("has-metadata", "true");

      this.inMetadata = true;

    } else if (this.inMetadata && "property".equals(localName)) {
      // Because this branch and the currentProperty branch come before the documentinfo ones, any
      // element nested in an open property is handled as property content, not as document info.
      String name = attributes.getValue("name");
      if (name != null) {
        this.currentProperty = new PSMLProperty();
        this.currentProperty.name = name;
        this.currentProperty.title = attributes.getValue("title");
        String value = attributes.getValue("value");
        if (value != null) {
          // A value attribute and value child elements can both add to the same property's values.
          this.currentProperty.values.add(value);
        }
      }

    } else if (this.currentProperty != null) {
      if ("value".equals(localName)) {
        this.text = new StringBuilder();

      } else if ("xref".equals(localName)) {
        // The type reflects the last xref or link child seen; a missing uriid adds null to values.
        this.currentProperty.type = PROPERTY_TYPE.XREF;
        this.currentProperty.values.add(attributes.getValue("uriid"));

      } else if ("link".equals(localName)) {
        this.currentProperty.type = PROPERTY_TYPE.LINK;
        this.currentProperty.values.add(attributes.getValue("uriid"));
      }

    } else if (this.inDocumentinfo && "publication".equals(localName)) {
      // setAttribute skips either attribute when absent, so a publication without a type sets only
      // publication-id.
      setAttribute("publication-id",   attributes.getValue("id"));
      setAttribute("publication-type", attributes.getValue("type"));
      
    } else if (this.inDocumentinfo && "uri".equals(localName)) {
      setAttribute("title", attributes.getValue("title"));
      setAttribute("type", attributes.getValue("mediatype"));
      setAttribute("docid", attributes.getValue("docid"));

      String doctype = attributes.getValue("documenttype");
      // A document-type from the document element takes precedence over uri's documenttype.
      if (!this.psmlAttributes.containsKey("document-type") && doctype != null) {
        setAttribute("document-type", doctype);

      }
      // behavior is rewritten only when no type suffix was set; for example, `psml--` with
      // documenttype `references` becomes `psml-references-`.
      if (!this.psmlAttributes.containsKey("behavior") || "psml--".equals(this.psmlAttributes.get("behavior"))) {
        setAttribute("behavior",
            "psml-"+ (doctype == null || "default".equalsIgnoreCase(doctype) ? "" : doctype) + "-");
      }

      String path = attributes.getValue("decodedpath");

      // inURI is set before the external checks, so an early return below still leaves child
      // elements handled as URI content.
      this.inURI = true;

      if (path != null) {
        if ("true".equals(attributes.getValue("external"))) {
          // this URI is pointing to a file outside the package, link to the URL
          String scheme = attributes.getValue("scheme");
          String host   = attributes.getValue("host");
          String port   = attributes.getValue("port");

          // Only http and https get default ports, 80 and 443; for any other scheme without a
          // port, no URL is built.
          if (port == null) {
            if ("http".equals(scheme))
              port = "80";
            if ("https".equals(scheme))
              port = "443";
          }

          // Returning here skips url, folder, size and the url behavior, leaving the psml behavior
          // set above.
          if (scheme == null || host == null || port == null ) {
            return;
          }

          try {
            // A non-numeric port such as `abc` also abandons the URL.
            Integer.parseInt(port, 10);
          } catch (NumberFormatException ex) {
            return;
          }
          setAttribute("url", scheme +"://"+ host +":"+ port + path);
          setAttribute("folder", attributes.getValue("folder"));
          setAttribute("size", attributes.getValue("size"));
          
          String urltype = attributes.getValue("urltype");
          // Replaces the psml behavior; a missing urltype gives `url-default-`.
          setAttribute("behavior",  "url-" + (urltype == null? "default"  : urltype) + "-");
          
        } else {
          // this URI is pointing to a file within the package
          String[] filename = URIRule.getFilename(path);
          // Index 0 of the result is used as the file name and index 1 as the extension, which is
          // stored only when non-empty.
          setAttribute("filename", filename[0]);
          if (!filename[1].isEmpty()) {
            setAttribute("extension", filename[1]);
          }
        }
      }
    } else if (this.inURI) {
      // Handle custom attributes and labels
      // when it finds a text it will add it if set
      this.text = new StringBuilder();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("documentinfo".equals(localName)) {
      // Closing documentinfo clears only its own flag; inURI is cleared separately when its uri
      // closes.
      this.inDocumentinfo = false;
    } else if ("metadata".equals(localName)) {
      this.inMetadata = false;
    } else if (this.inDocumentinfo && "uri".equals(localName)) {
      this.inURI = false;

    } else if (this.inURI && "labels".equals(localName)) {
      // Remove possible empty labels
      String labels = text.toString().trim().replaceAll("^,|,$", "");
      // Only one leading and one trailing comma are removed after trimming, so `,a,b,` becomes
      // `a,b`.
      setAttribute("labels", labels);
      this.text = null;

    } else if (this.inURI && "description".equals(localName)) {
      // The description is stored untrimmed, unlike labels.
      setAttribute("description", this.text.toString());
      this.text = null;

    } else if (this.currentProperty != null && "property".equals(localName)) {
      // Completed properties are appended in document order.
      this.metadataProperties.add(this.currentProperty);
      this.currentProperty = null;

    } else if (this.currentProperty != null) {
      // Empty value elements add nothing; the buffer is reset after any closing element inside the
      // property.
      if ("value".equals(localName) && this.text.length() > 0) {
        this.currentProperty.values.add(this.text.toString());
      }

      this.text = null;
    }
  }

  private void setAttribute(String key, String value) {
    // Unlike the PDF inspector, values are not trimmed; only null and empty strings are rejected.
    if (value != null && !value.isEmpty()) {
      this.psmlAttributes.put(key, value);
    }
  }

  /**
   * Supported types of properties.
   */
  private enum PROPERTY_TYPE {
    /**
     * TEXT is the default set by the PSMLProperty constructor; XREF and LINK are set by child
     * elements and choose the element name used in print.
     */
    XREF, LINK, TEXT
  }

  /**
   * Represents a metadata property.
   */
  public static class PSMLProperty implements UniversallyPrintable {

    private String name;
    private String title;
    private List<String> values;
    private PROPERTY_TYPE type;

    public PSMLProperty() {
      this.values = new ArrayList<>();
      this.type = PROPERTY_TYPE.TEXT;
    }

    @Override
    public void print(OutputPrinter out) {
      out.startObject("property");
      out.field("name", this.name);
      out.field("title", this.title);

      // A single value is written as one field; otherwise a plural field (`values`, `links` or
      // `xrefs`) is written for JSON only, plus one element per value for XML output. With zero
      // values the plural branch writes an empty array.
      String element = this.type == PROPERTY_TYPE.LINK?
          "link" : (this.type == PROPERTY_TYPE.XREF ? "xref" : "value");
      if (this.values.size() == 1) {
        out.field(element, this.values.get(0));
      } else {
        out.field(element + "s", this.values.toArray(new String[0]), OutputPrinter.FieldOption.JSON_ONLY);
        if (out.getType() == OutputType.XML) {
          for (String value : this.values) {
            out.field(element, value, OutputPrinter.FieldOption.XML_ELEMENT);
          }
        }
      }

      out.endObject();
    }
  }

}
