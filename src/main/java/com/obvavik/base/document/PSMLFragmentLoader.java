package com.obvavik.base.document;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler that loads the fragments from a single document into memory.
 *
 */
public class PSMLFragmentLoader extends DefaultHandler implements PSMLContentBuilder.FragmentDetailsLoader {

  /**
   * This being a single element contains:
   *
   * <ul>
   *   <li>the XML content of the element</li>
   *   <li>the XML content of the notes children (if present)</li>
   *   <li>the content of the <code>&lt;labels&gt;</code>
   *       element in the fragment's locator</li>
   *   <li>the modified time if provided in a fragment's locator</li>
   * </ul>
   */
  private static class FragmentDetails {
    /** Must include the fragment root element. */
    String xmlContent;
    /** The content to place in a <code>&lt;labels&gt;</code> element. */
    protected String labels;
    /** The value used in a 'modified' attribute for the fragment locator. */
    protected String modified;
    /** The content of the <code>&lt;notes&gt;</code> element inside the locator. */
    String xmlNotes;
  }

  /** The content for each fragment. */
  private final Map<String, FragmentDetails> fragments = new HashMap<>();

  /** The ID of the current fragment. */
  private String currentFragID = null;

  /** The handler to use for the output. */
  private XMLWriter myOutput = null;

  /** Whether we are inside a fragment's locator. */
  private boolean inLocator = false;

  /** Whether we are inside a notes element within a locator. */
  private boolean inNotes = false;

  /** An object to keep track of namespaces. */
  private final Map<String, String> namespaces = new HashMap<>();

  /** The depth of nested media fragments we are inside. */
  protected int inMediaFragment = 0;

  /** The value of the "structure-modified" attribute if present. */
  private String structureModified = null;

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.namespaces.put(prefix, uri);
    if (this.myOutput != null) {
      this.myOutput.setPrefixMapping(uri, prefix);
    }
  }

  @Override
  public void endPrefixMapping(String prefix) {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {

    if (PSMLContentUtils.isFragmentElement(localName) && !"true".equals(atts.getValue("deleted"))
        && this.inMediaFragment == 0) {
      this.currentFragID = atts.getValue("id");
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.Yes);
      for (String prefix : this.namespaces.keySet()) {
        this.myOutput.setPrefixMapping(this.namespaces.get(prefix), prefix);
      }
    } else if ("locator".equals(localName) && this.inMediaFragment == 0) {
      this.inLocator = true;
      this.currentFragID = atts.getValue("fragment");
      if (this.currentFragID != null) {
        FragmentDetails details = new FragmentDetails();
        String modified = atts.getValue("modified");
        if (!Strings.isEmpty(modified)) {
          details.modified = modified;
        }
        this.fragments.put(this.currentFragID, details);
      }
    } else if (this.inLocator && "notes".equals(localName) && this.inMediaFragment == 0) {
      // notes
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.Yes);
      for (String prefix : this.namespaces.keySet()) {
        this.myOutput.setPrefixMapping(this.namespaces.get(prefix), prefix);
      }
      this.inNotes = true;
    } else if ("fragmentinfo".equals(localName) && this.inMediaFragment == 0) {
      // <fragmentinfo> element
      String modified = atts.getValue("structure-modified");
      if (!Strings.isEmpty(modified)) {
        this.structureModified = modified;
      }
    }

    if (this.myOutput != null) {
      try {
        this.myOutput.openElement(Strings.isEmpty(uri) ? null : uri, localName, true);
        for (int i = 0; i < atts.getLength(); i++) {
          if (!this.inLocator || !("note".equals(localName) && "id".equals(atts.getLocalName(i)))) {
            this.myOutput.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i),
                atts.getLocalName(i), atts.getValue(i));
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element " + localName, ex);
      }
    }

    if (this.inLocator && !this.inNotes && "labels".equals(localName) && this.inMediaFragment == 0) {
      this.myOutput = new XMLStringWriter(XML.NamespaceAware.Yes);
      for (String prefix : this.namespaces.keySet()) {
        this.myOutput.setPrefixMapping(this.namespaces.get(prefix), prefix);
      }
    }

    // alter state last so children are not filtered
    if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment++;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.myOutput != null) {
      try {
        this.myOutput.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // alter state first so children are filtered
    if (PSMLContentUtils.isMediaFragmentElement(localName)) {
      this.inMediaFragment--;
    }
    if (this.inLocator && !this.inNotes && "labels".equals(localName) && this.currentFragID != null
        && this.inMediaFragment == 0) {
      String labels = this.myOutput.toString();
      this.myOutput = null;
      if (!(labels.isEmpty())) {
        FragmentDetails details = this.fragments.get(this.currentFragID);
        details.labels = labels;
      }
    }

    if (this.myOutput != null) {
      try {
        this.myOutput.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element " + localName, ex);
      }
      if (PSMLContentUtils.isFragmentElement(localName) && this.currentFragID != null
          && this.inMediaFragment == 0) {
        FragmentDetails details = this.fragments.get(this.currentFragID);
        if (details == null) {
          details = new FragmentDetails();
        }
        details.xmlContent = this.myOutput.toString();
        this.fragments.put(this.currentFragID, details);
        this.myOutput = null;
        this.currentFragID = null;
      } else if (this.inLocator && "notes".equals(localName) && this.currentFragID != null
          && this.inMediaFragment == 0) {
        FragmentDetails details = this.fragments.get(this.currentFragID);
        details.xmlNotes = this.myOutput.toString();
        this.myOutput = null;
        this.inNotes = false;
      }
    } else if ("locator".equals(localName) && this.inMediaFragment == 0) {
      this.inLocator = false;
      this.currentFragID = null;
    }

  }

  // implements FragmentDetailsLoader methods
  // ------------------------------------------------------------------------------------------

  @Override
  public final String getFragmentContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    return details == null || details.xmlContent == null || details.xmlContent.isEmpty() ? null
        : details.xmlContent;
  }

  @Override
  public final String getLocatorContent(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null)
      return null;
    // Check if we have labels
    if (details.labels == null) {
      // Nothing to add, return the notes content
      return details.xmlNotes;
    }
    // Generate new locator content
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.element("labels", details.labels);
      if (details.xmlNotes != null) {
        xml.writeXML(details.xmlNotes);
      }
    } catch (IOException ex) {
      throw new UnforeseenException(ex);
    }
    return xml.toString();
  }

  @Override
  public final String getLabels(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null)
      return null;
    return details.labels;
  }

  @Override
  public final String getModifiedDate(String fragment) {
    FragmentDetails details = this.fragments.get(fragment);
    if (details == null)
      return null;
    return details.modified;
  }

  @Override
  public final String getStructureModifiedDate() {
    return this.structureModified;
  }

  @Override
  public final Collection<String> getFragments() {
    return this.fragments.keySet();
  }

}
