/*
 * A SAX handler that builds a reduced outline of a parsed document in an in-memory XML writer: the
 * document, toc and section elements, section titles with their text, and a fragment-ref for each
 * fragment element that has an id and is not marked deleted. Content inside compare or compareto
 * is skipped, and nothing nested inside a media fragment is written; a depth counter tracks media
 * fragments. If setOldStructure is called before parsing, a section with overwrite="false" is
 * replaced by the matching section text cut from that old structure. Its new content is then
 * skipped until a section end tag. Fragment ids registered through addExistingFragmentID are
 * matched case-insensitively, and case differences are recorded as renames. getStructureXML
 * returns the result once parsing is done.
 */
package com.obvavik.base.document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.util.Pair;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StructureBuilder extends DefaultHandler {

  /**
   * Group 1 captures the id value of a section start tag, so `<section level="1" id="intro">`
   * gives "intro". Without DOTALL, the id must be on the same line as "<section ".
   */
  private final Pattern SECTION_PATTERN = Pattern.compile("<section .*?id=\"([^\"]+)\"", Pattern.MULTILINE);

  private final XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * Set only while inside a title whose parent is a section, so that characters() copies only that
   * text.
   */
  private boolean outputContentToStructure = false;

  /**
   * inCompare spans a compare or compareto element. inPreviousSection is set while the new content
   * of a section replaced by old text is being skipped. inMediaFragment is the media fragment
   * nesting depth, and output happens only at zero.
   */
  protected boolean inCompare = false;
  protected boolean inPreviousSection = false;
  protected int inMediaFragment = 0;

  private final Map<String, String> namespaces = new HashMap<>();

  /**
   * Keyed by lower-cased id, and the value keeps the spelling as registered, e.g. "Intro" is
   * stored under "intro".
   */
  private final Map<String, String> fragmentIDs = new HashMap<>();

  /**
   * Each pair is the id as found in the document, followed by the registered spelling that was
   * used in its place.
   */
  private final List<Pair<String, String>> renamedFragmentIDs = new ArrayList<>();

  /**
   * Names of the open elements that were pushed, used to find each element's parent.
   */
  private Stack<String> elements = new Stack<>();

  private @Nullable String oldStructure = null;

  /**
   * Built lazily on the first lookup and then reused for the rest of the parse.
   */
  private @Nullable Map<String, String> oldSections = null;

  public StructureBuilder() {}

  public void setOldStructure(@Nullable String xml) {
    this.oldStructure = xml;
  }

  /**
   * A later id with the same lower-case form replaces the earlier spelling.
   */
  public void addExistingFragmentID(String fragmentID) {
    this.fragmentIDs.put(fragmentID.toLowerCase(), fragmentID);
  }

  public String getStructureXML() {
    return this.structureXML.toString();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    this.namespaces.put(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    this.namespaces.remove(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Falls back to the qualified name when the parser supplies no local name.
    String element = (localName == null || localName.isEmpty()) ? qName : localName;

    boolean isSection = "section".equals(element);
    // The old section text is reused only for non-overwritable sections outside media fragments,
    // and only when an old structure was set.
    if (isSection && "false".equals(atts.getValue("overwrite")) && this.oldStructure != null && this.inMediaFragment == 0) {
      @Nullable String oldSection = findOldSection(atts.getValue("id"));
      if (oldSection != null) {
        try {
          this.structureXML.writeXML(oldSection);
          this.inPreviousSection = true;
          // Returns before the push, so endElement must not pop for the skipped content; the
          // inPreviousSection check there handles this.
          return;
        } catch (IOException ex) {
          throw new SAXException("Failed to output previous structure element section: "+ex.getMessage(), ex);
        }
      }
    } else if (this.inPreviousSection) {
      // still skipping duplicated section
      return;
    }

    // Parent name, or null for the root element.
    String dad = this.elements.isEmpty() ? null : this.elements.peek();
    boolean isFragment = PSMLContentUtils.isFragmentElement(element);

    if ("compareto".equals(element) || "compare".equals(element)) {
      this.inCompare = true;
    }

    // Compare content is neither written nor pushed, which matches the early return in endElement.
    if (this.inCompare) return;

    if (isFragment && !"true".equals(atts.getValue("deleted")) && this.inMediaFragment == 0) {
      String id = atts.getValue("id");
      if (id != null) {
        try {
          // check if already processed
          String existing = fragmentIDs.get(id.toLowerCase());
          // If "Intro" was registered and the document uses "intro", the pair ("intro", "Intro")
          // is recorded and the reference is written as "Intro".
          if (existing != null && !existing.equals(id)) {
            this.renamedFragmentIDs.add(new Pair<String, String>(id, existing));
            id = existing;
          }
          this.structureXML.openElement("fragment-ref");
          this.structureXML.attribute("id", id);
          this.structureXML.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to write structure fragment "+id+": "+ex.getMessage(), ex);
        }
      }
    }

    // Recomputed on every start tag, and cleared on every end tag, so text that follows a nested
    // element inside a title is not copied.
    this.outputContentToStructure = "title".equals(element) && "section".equals(dad) && this.inMediaFragment == 0;

    boolean isDocument = "document".equals(element);

    if (isDocument || isSection || ("title".equals(element) && "section".equals(dad)) || "toc".equals(element)) {
      if (this.inMediaFragment == 0) {
        try {
          this.structureXML.openElement(element);
          // The document element keeps only edit and lockstructure. The other structure elements
          // copy every attribute under its local name.
          if (isDocument) {
            // Output some attributes from document
            String editable = atts.getValue("edit");
            if (editable != null) {
              this.structureXML.attribute("edit", editable);
            }

            String lockstructure = atts.getValue("lockstructure");
            if (lockstructure != null) {
              this.structureXML.attribute("lockstructure", lockstructure);
            }
          } else {
            for (int i = 0; i < atts.getLength(); i++) {
              this.structureXML.attribute(atts.getLocalName(i), atts.getValue(i));
            }
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open structure element "+element+": "+ex.getMessage(), ex);
        }
      }
    }
    // The counter is raised after the element itself has been handled, so the media fragment's own
    // start tag can still produce a fragment-ref.
    if (PSMLContentUtils.isMediaFragmentElement(element)) {
      this.inMediaFragment++;
    }
    this.elements.push(element);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    String element = (localName == null || localName.isEmpty()) ? qName : localName;

    // Ends the skip at the first section end tag reached.
    if (this.inPreviousSection) {
      if ("section".equals(element))
        this.inPreviousSection = false;
      return;
    }
    // Compare elements are never pushed on the stack
    if ("compareto".equals(element) || "compare".equals(element)) {
      this.inCompare = false;
      return;
    } else if (this.inCompare) {
      return;
    }
    // Lowered before the depth check, so the closing tag of the outermost media fragment is
    // treated like any other tag at depth zero.
    if (PSMLContentUtils.isMediaFragmentElement(element))
      this.inMediaFragment--;

    this.elements.pop();

    if (this.inMediaFragment > 0)
      return;

    // Read after the pop, so this is the same parent that startElement saw for this element.
    String dad = this.elements.isEmpty() ? null : this.elements.peek();

    // Stop outputting character content to structure.
    this.outputContentToStructure = false;

    if ("document".equals(element) || "section".equals(element) || ("title".equals(element) && "section".equals(dad)) || "toc".equals(element)) {
      try {
        this.structureXML.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close structure element "+element+": "+ex.getMessage(), ex);
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // If the content is for the structure, output it
    if (this.outputContentToStructure) {
      try {
        this.structureXML.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to output structure content: "+ex.getMessage(), ex);
      }
    }
  }

  public List<Pair<String, String>> getRenamedFragmentIDs() {
    return this.renamedFragmentIDs;
  }

  public Map<String, String> getFragmentIDs() {
    return this.fragmentIDs;
  }

  /**
   * Returns null when there is no id or no old structure.
   */
  private @Nullable String findOldSection(@Nullable String id) {
    if (id == null || this.oldStructure == null)
      return null;

    if (this.oldSections == null) {
      findOldSections();
    }
    return this.oldSections.get(id);
  }

  private void findOldSections() {
    this.oldSections = new HashMap<>();
    if (this.oldStructure == null) return;
    String[] oldSections = this.oldStructure.split("<section ");
    for (String oldSection : oldSections) {
      String sect = "<section "+oldSection;
      Matcher matcher = SECTION_PATTERN.matcher(sect);
      if (matcher.find()) {
        if (!sect.endsWith("</section>")) {
          int end = sect.indexOf("</section>");
          if (end > -1) {
            sect = sect.substring(0, end+10);
          } else {
            int firstSlash = sect.indexOf('>');
            if (firstSlash != -1 && sect.charAt(firstSlash-1) == '/') {
              sect = sect.substring(0, firstSlash+1);
            }
          }
        }
        // A later section with the same id replaces an earlier one.
        this.oldSections.put(matcher.group(1), sect);
      }
    }
  }

}
