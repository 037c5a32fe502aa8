package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler that loads a PSML file containing <code>&lt;fragment-ref&gt;</code>
 * and outputs the fragment content in place of each reference.
 *
 */
public final class PSMLStructureHandler extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLStructureHandler.class);

  private final URIFetcher uriFetcher;

  private final XMLWriter output;

  private final PSMLContentBuilder psmlBuilder;

  private boolean ignore = false;

  /** Whether this is the first section that has been found. */
  private boolean firstSectionGone = false;

  /** The fragments loaded from the original content. */
  private PSMLFragmentLoader originalFragments = null;

  /**
   * Create a new expander handler.
   *
   * @param builder The PSML builder to use.
   * @param xml     The XML writer to use.
   * @param fetcher The URI fetcher.
   */
  PSMLStructureHandler(PSMLContentBuilder builder, XMLWriter xml, URIFetcher fetcher) {
    this.output = xml;
    this.psmlBuilder = builder;
    this.uriFetcher = fetcher;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.output.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // In case the first section is not in a fragment
    if (("section".equals(localName) || "toc".equals(localName)) && !this.firstSectionGone) {
      try {
        // Add the document info
        this.psmlBuilder.documentInfo(this.output);
        // Add the fragment information
        this.psmlBuilder.fragmentInfo(this.output, this);
        // Add metadata if specified
        this.psmlBuilder.metadata(this.output, this);
      } catch (IOException ex) {
        LOGGER.error("Failed to output metadata elements", ex);
        throw new SAXException("Failed to output metadata elements", ex);
      }
      this.firstSectionGone = true;
    }
    // Ignore the fragment references content
    if ("fragment-ref".equals(localName)) {
      String id = attributes.getValue("id");
      if (id == null) {
        LOGGER.error("Invalid fragment has no 'id' attribute");
        throw new SAXException("Invalid fragment has no 'id' attribute");
      }
      // Replace with the fragment content
      try {
        this.psmlBuilder.fragment(id, this, true, true, this.output);
      } catch (IOException ex) {
        LOGGER.error("Failed to output content for fragment {}", id, ex);
        throw new SAXException("Failed to output content for fragment " + id, ex);
      }
      this.ignore = true;
      return;
    }
    // Replace an opening <document> element
    try {
      if ("document".equals(localName)) {
        this.psmlBuilder.document(attributes, this.output);
      } else {
        // Otherwise open the element as is
        this.output.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
        // Transfer the attributes
        for (int i = 0; i < attributes.getLength(); i++) {
          this.output.attribute(Strings.isEmpty(attributes.getURI(i)) ? null : attributes.getURI(i),
              attributes.getLocalName(i), attributes.getValue(i));
        }
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to output PSML content start element {}", localName, ex);
      throw new SAXException("Failed to output PSML content start element " + localName, ex);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (!this.ignore) {
      try {
        this.output.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to output PSML content end element {}", localName, ex);
        throw new SAXException("Failed to output PSML content end element " + localName, ex);
      }
    }
    if ("fragment-ref".equals(localName)) {
      this.ignore = false;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // write the characters
      this.output.writeText(ch, start, length);
    } catch (IOException ex) {
      LOGGER.error("Failed to output PSML text content", ex);
      throw new SAXException("Failed to output PSML text content", ex);
    }
  }

  // Implements FragmentDetailsLoader
  // ------------------------------------------------------------------------------------------

  @Override
  public String getFragmentContent(String fragmentID) {
    // Requires access to the original document to load the full fragment content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    // From the list of fragments in the document...
    return this.originalFragments.getFragmentContent(fragmentID);
  }

  @Override
  public String getLocatorContent(String fragmentID) {
    // Requires access to the original document to load the full fragment content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    // From the list of fragments in the document...
    return this.originalFragments.getLocatorContent(fragmentID);
  }

  @Override
  public String getLabels(String fragmentID) {
    // Requires access to the original document to load the full fragment content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    // From the list of fragments in the document...
    return this.originalFragments.getLabels(fragmentID);
  }


  @Override
  public String getModifiedDate(String fragmentID) {
    // Requires access to the original document to load the full fragment content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    // From the list of fragments in the document...
    return this.originalFragments.getModifiedDate(fragmentID);
  }

  @Override
  public String getStructureModifiedDate() {
    // Requires access to the original document to load the full fragment content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    // From the list of fragments in the document...
    return this.originalFragments.getStructureModifiedDate();
  }

  @Override
  public Collection<String> getFragments() {
    // Requires access to the original document to load the full fragment content
    if (this.originalFragments == null) {
      loadFragmentsFromContent();
    }
    // From the list of fragments in the document...
    return this.originalFragments.getFragments();
  }

  /**
   * Load all the fragments and fragment locators from the content provider.
   */
  private void loadFragmentsFromContent() {
    // New handler
    this.originalFragments = new PSMLFragmentLoader();
    // Parse the file itself
    try (InputStream in = this.uriFetcher.getContent()) {
      XMLHelpers.parse(in, this.originalFragments);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load content from file system", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to write content from file system", ex);
    }
  }

}
