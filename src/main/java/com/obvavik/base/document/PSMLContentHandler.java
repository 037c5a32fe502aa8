/*
 * Copies SAX events to an XML writer, while suppressing documentinfo, fragmentinfo and metadata
 * content and the bodies of fragment elements; each fragment is instead written through the
 * builder's fragment method when it closes. From the first section or toc onward, output goes to a
 * string buffer. endDocument then writes document info, fragment info and metadata to the main
 * writer and appends the buffer after them. The ignore flag, the current fragment id and the
 * element stack are shared across startElement, endElement and characters.
 */
package com.obvavik.base.document;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.ArrayDeque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A class that receives SAX events and writes the PSML content to an XML writer.
 */
public final class PSMLContentHandler extends PSMLFragmentLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentHandler.class);

  /**
   * Main destination: receives everything before the first section or toc, then the info blocks
   * and buffered content at the end.
   */
  private XMLWriter output;

  /**
   * Stays null until the first section or toc; after that, currentOutput returns it.
   */
  private XMLWriter temporaryXML;

  /**
   * Id of the fragment whose body is being skipped; null outside a fragment.
   */
  private String currentFragmentID = null;

  private final PSMLContentBuilder psmlBuilder;

  /**
   * When set, only the fragment with this id is output; null means all fragments.
   */
  private String fragment = null;

  private boolean ignore = false;

  /**
   * Deleted fragments are skipped and not handed to the builder.
   */
  private boolean deleted = false;

  /**
   * Ensures the buffer is created only once.
   */
  private boolean firstSectionGone = false;

  /**
   * The open elements
   */
  private ArrayDeque<String> elements = new ArrayDeque<>();

  PSMLContentHandler(PSMLContentBuilder builder, XMLWriter xml) {
    super();
    this.output = xml;
    this.psmlBuilder = builder;
  }

  public void setFragment(String frag) {
    this.fragment = frag;
    // In single-fragment mode, copying starts switched off.
    this.ignore = this.fragment != null;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    super.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) {
    super.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, qName, attributes);
    final boolean isSection = "section".equals(localName);

    // Ignore anything in documentinfo and metadata
    if ("documentinfo".equals(localName) || "fragmentinfo".equals(localName)
        || "metadata".equals(localName)
        || ((isSection || "toc".equals(localName)) && this.fragment != null)) {
      this.ignore = true;
    }

    // First section or toc: buffer the rest of the output so that documentinfo can be written before it
    else if ((isSection || "toc".equals(localName)) && (!this.firstSectionGone && this.fragment == null)) {
      this.firstSectionGone = true;
      this.temporaryXML = new XMLStringWriter(XML.NamespaceAware.Yes);
    }

    // Detect fragments
    else if (PSMLContentUtils.isFragmentElement(localName) && !this.ignore) {
      this.ignore = true;
      this.deleted = "true".equals(attributes.getValue("deleted"));
      this.currentFragmentID = attributes.getValue("id");
      // A fragment without an id cannot be looked up, so parsing stops.
      if (this.currentFragmentID == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }

    }

    if (!this.ignore) {
      try {
        // The document element goes through the builder; other elements are copied with empty
        // namespace URIs passed as null.
        if ("document".equals(localName)) {
          this.psmlBuilder.document(attributes, currentOutput());
        } else {
          currentOutput().openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            currentOutput().attribute(
                Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i),
                attributes.getLocalName(i), attributes.getValue(i));
          }
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content start element {}", localName, ex);
        throw new SAXException("Failed to output PSML content start element " + localName, ex);
      }
    }

    this.elements.push(localName);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    // Popping first makes peek below return the parent of this element.
    this.elements.pop();

    super.endElement(uri, localName, qName);

    // Output the element
    if (!this.ignore && !"document".equals(localName)) {
      try {
        currentOutput().closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }

    if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragmentID != null && this.inMediaFragment == 0) {

      // For example, with fragment "2", only the element with id "2" that is not marked deleted is
      // output.
      if ((this.fragment == null || this.currentFragmentID.equals(this.fragment)) && !this.deleted) {
        try {
          this.psmlBuilder.fragment(this.currentFragmentID, this, true, false, currentOutput());
        } catch (IOException ex) {
          LOGGER.error("Failed to output fragment {}", this.currentFragmentID, ex);
          throw new SAXException("Failed to output fragment " + this.currentFragmentID, ex);
        }
      }

      this.currentFragmentID = null;
      this.ignore = false;
    }

    // Metadata only ends ignoring when its parent is document, so metadata nested elsewhere leaves
    // the flag unchanged.
    if ("documentinfo".equals(localName) || "fragmentinfo".equals(localName)
        || ("metadata".equals(localName) && "document".equals(this.elements.peek()))) {
      // Stop ignoring after documentinfo, fragmentinfo and document metadata
      this.ignore = false;
    } else if (this.fragment != null && PSMLContentUtils.isFragmentElement(localName)) {
      // In single-fragment mode, ignoring resumes after every fragment.
      this.ignore = true;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
    if (!this.ignore) {
      try {
        currentOutput().writeText(ch, start, length);
      } catch (IOException ex) {
        LOGGER.error("Failed to output text content", ex);
        throw new SAXException("Failed to output text content", ex);
      }
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      // The info blocks go to the main output, ahead of the buffered sections.
      this.psmlBuilder.documentInfo(this.output);
      this.psmlBuilder.fragmentInfo(this.output, this);

      this.psmlBuilder.metadata(this.output, this);

      // No section or toc means no buffer, and the document is rejected.
      if (this.temporaryXML == null) {
        throw new SAXException("PSML document is not valid for URI ID: " + this.psmlBuilder.getURI().getId());
      }

      // Add the rest of the output after documentinfo
      this.output.writeXML(this.temporaryXML.toString());
      // Closes the element that is still open on the main output.
      this.output.closeElement();

    } catch (IOException ex) {
      LOGGER.error("Failed to output entire content", ex);
      throw new SAXException("Failed to output entire content", ex);
    }
  }

  private XMLWriter currentOutput() {
    return this.temporaryXML == null ? this.output : this.temporaryXML;
  }

}
