/*
 * Compares two PSML versions of one document using two SAX passes through a single handler.
 * parseOldContent must run first: it fills oldFragments, oldSections, the compareto properties and
 * a structure outline. parseNewContent then reads the new version into the caller's writer. In
 * that pass only the document start tag and documentinfo go straight to output; other markup is
 * captured as strings for each locator, section and fragment. When the document element ends,
 * outputDocument writes fragmentinfo with a compare block for each changed locator, then the
 * metadata, then each section with its deleted fragments, and in COMBINED mode the deleted
 * sections, each placed where it stood in the old version.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.diff.DiffXMLOutput;
import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackedSequence;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance holds the state for one old/new pair: fields filled in the old pass are read in
 * the new pass, and text, xml and tocNumber are reused by both passes.
 */
public final class PSMLCompareHandler extends DefaultHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLCompareHandler.class);

  /**
   * The maximum number of mutations (edits) accepted by algorithm
   */
  private int maxEvents;

  /**
   * Default maximum number of mutations - overriden by GlobalSettings property diffXMaxEvents
   */
  private static final int DEFAULT_MAX_EVENTS = 4000000;

  /**
   * Element added inside documentinfo to carry the old version's label, date, URI properties,
   * metadata and structure outline.
   */
  public static final String COMPARETO_ELEMENT = "compareto";
  /**
   * Element written for each changed locator, holding the old labels, the old content and,
   * depending on DiffType, a diff.
   */
  public static final String COMPARE_ELEMENT = "compare";

  /**
   * NONE writes compare blocks with only the old content. COMBINED adds a PSMLDiffer diff and also
   * writes deleted sections. SPLIT adds a reversed tracked diff and replaces the fragment's new
   * content with forward tracked markup.
   */
  public enum DiffType {
    NONE,
    COMBINED,
    SPLIT;
  }

  private final Database database;
  private final URI uri;
  /**
   * Passed with uri to the notes query in addNotes.
   */
  private final Long groupid;
  private final DiffType runDiffX;
  /**
   * When true, addCompare treats every fragment present in both versions as changed, whatever its
   * modified stamps say.
   */
  private final boolean autoNumbered;
  /**
   * Id of a single requested fragment. When non-null, the end of a document-fragment element
   * writes only that fragment, and fragment content found outside any section is stored under this
   * id.
   */
  private final String fragment;

  /**
   * Destination of the new pass, set by parseNewContent. The document and documentinfo elements
   * and the final assembled output are written to it directly.
   */
  private XMLWriter output = null;

  /**
   * Keyed by fragment id, with "default" for the document's metadata properties. Old entries also
   * carry editid, labels and the owning old Section.
   */
  private final Map<String, Fragment> oldFragments = new HashMap<>();
  private final Map<String, Fragment> newFragments = new HashMap<>();
  /**
   * Old sections keyed by id. Each records its fragments in document order and the id of whatever
   * came before it.
   */
  private final Map<String, Section> oldSections = new HashMap<>();
  /**
   * New sections in document order. They are never popped, so peek gives the most recently opened
   * section and iteration runs from first to last.
   */
  private final Stack<Section> newSections = new Stack<>();

  /**
   * For each locator fragment, the serialized locator start and its children. The string may end
   * inside an open start tag, so readers append ">" when it does not end with one and write
   * "</locator>" themselves.
   */
  private final Map<String, String> newLocators = new HashMap<>();
  /**
   * Filled only in SPLIT mode by addCompare with each fragment's forward tracked sequence, and
   * read by writeTrackedChanges.
   */
  private final Map<String, TrackedSequence<String>> trackedFragments = new HashMap<>();
  /**
   * Database notes keyed by fragment id. They are loaded once, on the first locator end, and null
   * means not loaded yet.
   */
  private Map<String, List<XLink>> notes = null;
  /**
   * When an entry exists, its markup is written ahead of the database notes in that fragment's
   * notes element.
   */
  private Map<String, String> originalNotes = new HashMap<>();

  /**
   * Count of toc elements in the new content that come before the first section.
   */
  private int newTocs = 0;

  /**
   * Set when compareId is 0. compareto then reports the original with the URI creation date, and
   * the notes query gets no start date.
   */
  private boolean compareOriginal = false;
  private XLink compareVersion = null;
  private XLink currentVersion = null;

  // current metadata editid and modified
  private String metadataEditid = null;
  private String metadataModified = null;

  // current properties for compareto
  private String oldScheme = null;
  private String oldHost = null;
  private String oldPort = null;
  private String oldPath = null;
  private String oldDecodedPath = null;
  private String oldTitle = null;
  private String oldDocID = null;
  private String oldLabels = null;
  private String oldDescription = null;

  // used for parsing
  private StringBuilder text = null;
  /**
   * True inside the old uri element, so labels and description found there are read as document
   * properties rather than locator labels.
   */
  private boolean inURI = false;
  /**
   * Locator being read. In the new pass it gates notes handling; in the old pass labels are stored
   * on it, and it is cleared when those labels end.
   */
  private String currentLocatorFragment = null;
  /**
   * Id of the fragment being captured in the old pass, or "default" while the metadata properties
   * are captured in either pass. A non-null value stops a nested properties element from being
   * taken as metadata.
   */
  private String currentContentFragment = null;
  /**
   * Old section that receives title markup and the ids of fragments that end after it opens.
   */
  private Section currentSection = null;
  /**
   * Current capture target. While non-null it receives start tags via openElement, text via
   * characters and end tags from the end handlers. For documentinfo it is output itself.
   */
  private @Nullable XMLWriter xml = null;
  /**
   * Routes every SAX callback to the old or the new set of handlers.
   */
  private boolean parseOldContent;

  // structure element
  private XMLWriter structureXML = new XMLStringWriter(XML.NamespaceAware.No);

  /**
   * is inside media fragment?
   */
  private int inMediaFragment = 0;

  /**
   * current toc number
   */
  private int tocNumber = 0;

  /**
   * previous section or toc id
   */
  private String previousSectionId = "default";

  /**
   * Reads diffXMaxEvents once from GlobalSettings, falling back to 4000000; each PSMLDiffer later
   * gets this limit.
   */
  public PSMLCompareHandler(URI uri, Long groupid, DiffType runDiffX,
                            Database database,
                            boolean autoNumbered, String fragment) {
    this.uri = uri;
    this.groupid = groupid;
    this.database = database;
    this.runDiffX = runDiffX;
    this.autoNumbered = autoNumbered;
    this.fragment = fragment;
    maxEvents = GlobalSettings.getInt("diffXMaxEvents", DEFAULT_MAX_EVENTS);
  }

  /**
   * A compareId of 0 selects the original, any other non-null id loads that XLink as the compared
   * version, and null leaves both unset so compareto reports "current". Database and parse
   * failures are rethrown as URIException.
   */
  public void parseOldContent(InputStream content, Long compareId) throws URIException {
    this.parseOldContent = true;

    // get comparison version
    if (compareId != null && compareId.longValue() == 0L) {
      this.compareOriginal = true;
    } else if (compareId != null) {
      try {
        this.compareVersion = DatabaseQuery.getXLinkById(this.database, compareId);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to parse compare version from DB", ex);
        throw new URIException("Failed to load compare version from DB", ex);
      }
    }

    try {
      XMLHelpers.parse(content, this);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse old content for comparison", ex);
      throw new URIException("Failed to parse old content for comparison", ex);
    }
  }

  /**
   * tocNumber is reset because the old pass advanced it, and outputDocument must count tocs from 1
   * again so its "toc:N" ids match the old ones. A newId of null or 0 leaves currentVersion unset,
   * so the notes query gets no end date.
   */
  public void parseNewContent(InputStream content, Long newId, XMLWriter psml) throws URIException {
    this.parseOldContent = false;
    this.output = psml;
    this.tocNumber = 0;

    // get current version if not 0
    if (newId != null && newId.longValue() != 0L) {
      try {
        this.currentVersion = DatabaseQuery.getXLinkById(this.database, newId);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to parse current version from DB", ex);
        throw new URIException("Failed to load current version from DB", ex);
      }
    }

    try {
      XMLHelpers.parse(content, this);
    } catch (FoundationException ex) {
      // A failure whose message starts with the prefix addCompare uses for DiffException becomes
      // URICompareException. Unless the mode is already SPLIT, its message suggests a side-by-side
      // comparison.
      if (ex.getMessage() != null && ex.getMessage().startsWith("Failed to run diffX")) {
        throw new URICompareException(
          ((this.runDiffX != DiffType.SPLIT)?"Try side-by-side comparison instead: ":"")
          + ex.getMessage());
      } else {
        LOGGER.error("Failed to parse new content for comparison", ex);
        throw new URIException("Failed to parse new content for comparison", ex);
      }
    }
  }

  /**
   * The counter is raised after dispatch, so the media-fragment start itself is handled normally
   * and only its descendants are treated as media content.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (this.parseOldContent) {
      startStructureElement(localName, attributes);
      startOldElement(uri, localName, qName, attributes);
    } else {
      startNewElement(uri, localName, qName, attributes);
    }

    // media fragment
    if ("media-fragment".equals(localName)) {
      this.inMediaFragment++;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // media fragment
    if ("media-fragment".equals(localName)) {
      this.inMediaFragment--;
    }

    if (this.parseOldContent) {
      endStructureElement(localName);
      endOldElement(uri, localName, qName);
    } else {
      endNewElement(uri, localName, qName);
    }
  }

  /**
   * Text can go to both sinks at once: text collects plain strings for titles, labels and
   * descriptions, while xml receives the same characters inside the captured markup.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.text != null)
      this.text.append(ch, start, length);
    if (this.xml != null) {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

  /**
   * Builds the outline that endNewElement later writes into compareto's structure element. Each
   * fragment element with an id gives an empty fragment-ref, each section or toc opens a
   * section-ref or toc-ref that endStructureElement closes, and title text is collected for a
   * title element.
   */
  public void startStructureElement(String localName, Attributes atts) throws SAXException {
    // ignore child content elements of media fragments
    if (this.inMediaFragment != 0) return;

    boolean isFragment = PSMLContentUtils.isFragmentElement(localName);

    if (isFragment) {
      String fragid = atts.getValue("id");
      if (fragid != null) {
        String id = atts.getValue("id");
        // output fragment-ref
        if (id != null) {
          try {
            this.structureXML.openElement("fragment-ref");
            this.structureXML.attribute("id", id);
            this.structureXML.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to write structure fragment " + id + ": " + ex.getMessage(), ex);
          }
        }
      }
    }

    if ("section".equals(localName) || "toc".equals(localName)) {
      try {
        this.structureXML.openElement(localName + "-ref");
        String id = atts.getValue("id");
        if (id != null)
          this.structureXML.attribute("id", id);
        String title = atts.getValue("title");
        if (title != null)
          this.structureXML.attribute("title", title);
      } catch (IOException ex) {
        throw new SAXException("Failed to open structure element " + localName + ": " + ex.getMessage(), ex);
      }
    }
    if ("title".equals(localName))
      this.text = new StringBuilder();
  }

  public void endStructureElement(String localName) throws SAXException {
    // ignore child content elements of media fragments
    if (this.inMediaFragment != 0) return;
    try {
      if ("section".equals(localName) || "toc".equals(localName)) {
        this.structureXML.closeElement();
      }
      if ("title".equals(localName)) {
        this.structureXML.element("title", this.text.toString());
        this.text = null;
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to close structure element " + localName + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Mostly chooses where following markup goes rather than writing it; the last step then writes
   * this start tag into xml when one is set. Inside media fragments only that last step runs, so
   * media children are copied into the enclosing capture.
   */
  public void startNewElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
    // ignore child content elements of media fragments
    if (this.inMediaFragment == 0) {
      if ("document".equals(localName)) {
        openElement(this.output, localName, attributes);
      } else if ("documentinfo".equals(localName)) {
        this.xml = this.output;
      } else if ("locator".equals(localName)) {
        this.currentLocatorFragment = attributes.getValue("fragment");
        Fragment f = new Fragment();
        f.modified = attributes.getValue("modified");
        this.newFragments.put(this.currentLocatorFragment, f);
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
        this.newLocators.put(this.currentLocatorFragment, this.xml.toString());
        this.xml = null;
      } else if ("section".equals(localName)) {
        XMLStringWriter section = new XMLStringWriter(XML.NamespaceAware.No);
        openElement(section, localName, attributes);
        this.newSections.push(new Section(attributes.getValue("id"), section.toString()));
      } else if ("title".equals(localName)) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("toc".equals(localName)) {
        if (this.newSections.isEmpty()) {
          newTocs++;
        } else {
          Section s = this.newSections.peek();
          s.tocsAfter++;
        }
      } else if (PSMLContentUtils.isFragmentElement(localName)) {
        String id = attributes.getValue("id");
        if (!this.newSections.isEmpty()) {
          Section s = this.newSections.peek();
          s.fragments.add(id);
        }
        Fragment f = this.newFragments.get(id);
        if (f == null)
          this.newFragments.put(id, new Fragment());
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("properties".equals(localName) && this.currentContentFragment == null) {
        this.currentContentFragment = "default";
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("metadata".equals(localName)) {
        this.metadataEditid = attributes.getValue("editid");
        this.metadataModified = attributes.getValue("modified");
      }
    }

    if (this.xml != null) {
      openElement(this.xml, localName, attributes);
    }
  }

  /**
   * Finishes the captures begun by startNewElement and stores their strings. Inside media
   * fragments only the end tag is written to the current capture.
   */
  public void endNewElement(String ns, String localName, String qName) throws SAXException {
    if (this.inMediaFragment != 0) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
      return;
    }

    if ("documentinfo".equals(localName)) {
      try {
        this.xml.openElement(COMPARETO_ELEMENT);
        // The compared version decides the label: "original" with the URI creation date, a chosen
        // XLink version, or "current" with the URI's last-modified date.
        if (this.compareOriginal) {
          this.xml.attribute("version", "original");
          if (this.uri.getDateCreated() != null)
            this.xml.attribute("date", ISO8601.format(this.uri.getDateCreated().getTime(), ISO8601.DATETIME));
        } else if (this.compareVersion != null) {
          // A version XLink with a content title uses that title; any other event is labelled
          // "event:" plus its id, for example "event:42".
          this.xml.attribute("version", (XLinks.isVersion(this.compareVersion) && this.compareVersion.getContentTitle() != null) ? this.compareVersion.getContentTitle() : "event:" + this.compareVersion.getId());
          this.xml.attribute("versionid", this.compareVersion.getId().toString());
          if (this.compareVersion.getDate() != null)
            this.xml.attribute("date", ISO8601.format(this.compareVersion.getDate().getTime(), ISO8601.DATETIME));
        } else {
          this.xml.attribute("version", "current");
          if (this.uri.getLastModified() != null)
            this.xml.attribute("date", ISO8601.format(this.uri.getLastModified().getTime(), ISO8601.DATETIME));
        }
        if (! Strings.isEmpty(oldScheme)) this.xml.attribute("scheme", oldScheme);
        if (! Strings.isEmpty(oldHost)) this.xml.attribute("host", oldHost);
        if (! Strings.isEmpty(oldPort)) this.xml.attribute("port", oldPort);
        if (! Strings.isEmpty(oldPath)) this.xml.attribute("path", oldPath);
        if (! Strings.isEmpty(oldDecodedPath)) this.xml.attribute("decodedpath", oldDecodedPath);
        if (! Strings.isEmpty(oldDocID)) this.xml.attribute("docid", oldDocID);

        if (!Strings.isEmpty(this.oldTitle))
          this.xml.element("title", this.oldTitle);
        if (!Strings.isEmpty(this.oldDescription))
          this.xml.element("description", this.oldDescription);
        if (!Strings.isEmpty(this.oldLabels))
          this.xml.element("labels", this.oldLabels);
        this.xml.openElement("metadata");
        // The old metadata is the "default" fragment captured from the old properties, or
        // "<properties/>" if the old metadata had none.
        Fragment metadata = this.oldFragments.get("default");
        if (metadata != null) {
          this.xml.writeXML(metadata.content);
        }
        this.xml.closeElement();
        this.xml.openElement("structure");
        this.xml.writeXML(this.structureXML.toString());
        this.xml.closeElement();
        // The first close ends compareto and the second ends the documentinfo copied to output;
        // clearing xml then stops copying.
        this.xml.closeElement();

        this.xml.closeElement();
        this.xml = null;
      } catch (IOException ex) {
        throw new SAXException("Failed to write compareto tag", ex);
      }
    } else if ("locator".equals(localName) && this.currentLocatorFragment != null) {
      // Notes go at the end of the capture holding everything after the original notes element, so
      // rebuilt notes follow the locator's other children. The prefix saved at the notes start is
      // joined ahead, with ">" added if its start tag was still open; without a notes element
      // there is no prefix and the whole capture is stored.
      addNotes(this.currentLocatorFragment, this.xml);
      String existing = this.newLocators.get(this.currentLocatorFragment);
      if (existing != null && !existing.endsWith(">"))
        existing += ">";
      this.newLocators.put(this.currentLocatorFragment, (existing == null ? "" : existing) + this.xml);
      this.xml = null;
    } else if ("notes".equals(localName) && this.currentLocatorFragment != null) {
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);
    } else if ("title".equals(localName) && !this.newSections.isEmpty()) {
      // The closed title markup is appended to the latest section's stored start tag, so it is
      // output with the section and also with a deleted copy of it.
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close title tag", ex);
      }
      Section s = this.newSections.peek();
      s.addTitle(this.xml.toString());
      this.xml = null;
    } else if (PSMLContentUtils.isFragmentElement(localName)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      // The content belongs to the last fragment id recorded in the latest section, or to the
      // requested fragment when no section has opened. A section with no fragment ids drops the
      // capture.
      String currentFragment = this.fragment;
      if (!this.newSections.isEmpty()) {
        Section currentSection = this.newSections.peek();
        currentFragment = currentSection.fragments.isEmpty() ? null : currentSection.fragments.peek();
      }
      if (currentFragment != null) {
        Fragment fragment = this.newFragments.get(currentFragment);
        if (fragment != null)
          fragment.content = this.xml.toString();
      }
      this.xml = null;
    } else if ("properties".equals(localName) && "default".equals(this.currentContentFragment)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close fragment tag", ex);
      }
      Fragment f = new Fragment();
      this.newFragments.put(this.currentContentFragment, f);
      f.content = this.xml.toString();
      this.currentContentFragment = null;
      this.xml = null;
    } else if ("metadata".equals(localName) && this.newFragments.get("default") == null) {
      Fragment f = new Fragment();
      // Metadata without properties gets "<properties/>", so it still compares against a concrete
      // empty element.
      f.content = "<properties/>";
      this.newFragments.put("default", f);
    } else if (this.fragment != null && "document-fragment".equals(localName)) {
      // Single-fragment output. addCompare runs before writeTrackedChanges because in SPLIT mode
      // it stores the tracked sequence that replaces the plain content.
      try {
        this.output.openElement("document-fragment");
        String start = this.newLocators.get(this.fragment);
        this.output.writeXML(start);
        if (!start.endsWith(">"))
          this.output.writeXML(">");

        Fragment newfrag = this.newFragments.get(this.fragment);
        Fragment oldfrag = this.oldFragments.get(this.fragment);

        addCompare(newfrag, oldfrag, this.fragment);

        this.output.writeXML("</locator>");

        if (!writeTrackedChanges(this.fragment)) {
          this.output.writeXML(newfrag.content);
        }
        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write document-fragment tag", ex);
      }
    } else if ("document".equals(localName)) {
      outputDocument();
    } else if (this.xml != null) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close tag " + localName, ex);
      }
    }
  }

  /**
   * Writes fragmentinfo, then metadata, then sections. The locator loops must come first because
   * addCompare fills trackedFragments and the loops fill each old Section's deletedFragments, both
   * of which the later steps read.
   */
  private void outputDocument() throws SAXException {
    try {
      this.output.openElement("fragmentinfo");

      // first all new locators
      for (String fragment : this.newLocators.keySet()) {
        String start = this.newLocators.get(fragment);
        this.output.writeXML(start);
        if (!start.endsWith(">"))
          this.output.writeXML(">");
        Fragment newfrag = this.newFragments.get(fragment);
        Fragment oldfrag = this.oldFragments.get(fragment);

        // A fragment that still has a locator but got no new content, yet existed in the old
        // version, is recorded as deleted in its old section.
        if (newfrag.content == null && oldfrag != null) {
          Section s = oldfrag.section;
          if (s != null) {
            s.deletedFragments.add(fragment);
          }
        }
        addCompare(newfrag, oldfrag, fragment);

        this.output.writeXML("</locator>");
      }

      // then old locators not still present
      for (String fragment : this.oldFragments.keySet()) {
        // Locators only in the old version are written as bare locators whose compare block
        // carries the old content. Their fragment counts as deleted only when the new pass has no
        // entry for it at all.
        if (!this.newLocators.containsKey(fragment)) {
          this.output.openElement("locator");
          this.output.attribute("fragment", fragment);
          Fragment f = this.oldFragments.get(fragment);
          Fragment newfrag = this.newFragments.get(fragment);
          addCompare(newfrag, f, fragment);
          this.output.closeElement();

          Section s = f.section;
          if (s != null && newfrag == null) {
            s.deletedFragments.add(fragment);
          }
        }
      }
      this.output.closeElement();

      this.output.openElement("metadata");
      Fragment metadata = this.newFragments.get("default");
      if (metadata != null) {
        if (this.metadataEditid != null)
          this.output.attribute("editid", this.metadataEditid);
        if (this.metadataModified != null)
          this.output.attribute("modified", this.metadataModified);
        if (!writeTrackedChanges("default")) {
          this.output.writeXML(metadata.content);
        }
      }
      this.output.closeElement();

      // Deleted sections following the metadata
      outputDeletedSections("default");

      // If tocs at start of structure
      for (int i = 0; i < this.newTocs; i++) {
        // Each leading toc advances tocNumber just as the old pass did, so old sections recorded
        // as following the Nth toc ("toc:N") and now gone are written right after it.
        this.output.emptyElement("toc");
        this.tocNumber++;
        outputDeletedSections("toc:"+this.tocNumber);
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write fragmentinfo tag", ex);
    }

    Iterator<Section> new_sec_iter = this.newSections.iterator();
    while(new_sec_iter.hasNext()) {
      Section section = new_sec_iter.next();
      // Maps each kept or deleted fragment to the deleted fragment that came right after it in the
      // old section, so deletions can be reinserted in their old positions.
      Map<String, String> deletedlocation = findDeletedFragmentLocation(section);

      try {
        this.output.writeXML(section.startTag);
        if (!section.startTag.endsWith(">"))
          this.output.writeXML(">");

        Section oldsection = this.oldSections.get(section.id);
        if (oldsection != null) {
          for (String deleted : oldsection.deletedFragments) {
            // A deleted fragment that is not a value in the map had no kept or deleted fragment
            // before it, so it heads a chain written before the section's kept fragments. Deleted
            // fragments that are values are written by the chain that reaches them.
            if (!deletedlocation.containsValue(deleted)) {
              String id = deleted;
              while (id != null) {
                outputDeletedFragment(id);
                id = deletedlocation.get(id);
              }
            }
          }
        }

        // Write fragments with deleted fragments inline
        for (String frag : section.fragments) {
          Fragment f = this.newFragments.get(frag);
          // In SPLIT mode tracked markup replaces the content; a fragment id with no new entry
          // writes nothing, but its deleted followers are still written.
          if (f != null && !writeTrackedChanges(frag)) {
            this.output.writeXML(f.content);
          }
          String del = deletedlocation.get(frag);
          // Follows the chain of consecutive deletions, e.g. a→b→c writes the deleted b and then
          // the deleted c after a.
          while (del != null) {
            outputDeletedFragment(del);
            del = deletedlocation.get(del);
          }
        }
        // Written literally because the section start tag was also written as a raw string rather
        // than opened through the writer.
        this.output.writeXML("</section>");

        // Deleted sections
        outputDeletedSections(section.id);

        // If tocs at end of section
        for (int i = 0; i < section.tocsAfter; i++) {
          this.output.emptyElement("toc");
          this.tocNumber++;
          outputDeletedSections("toc:"+this.tocNumber);
        }

      } catch (IOException ex) {
        throw new SAXException("Failed to write fragmentinfo tag", ex);
      }
    }

    try {
      // Deleted sections not yet written, because no surviving section or toc came before them,
      // are written at the end before the document closes.
      if (this.runDiffX == DiffType.COMBINED) {
        Collection<Section> old_secs = this.oldSections.values();
        for (Section old_sec : old_secs) {
          if (!this.newSections.contains(old_sec) && old_sec.previousSectionId != null)
            outputDeletedSection(old_sec);
        }
      }
      this.output.closeElement();
    } catch (IOException ex) {
      throw new SAXException("Failed to close document tag", ex);
    }
  }

  /**
   * In COMBINED mode, writes each old section missing from the new content whose old predecessor
   * was previousId, then recursively the deleted sections that followed it. Clearing
   * previousSectionId marks a section as written so the final sweep skips it. Example: with old
   * order s1, s2, s3 and s2 and s3 removed, after s1 this writes s2 (predecessor "s1"), and the
   * recursive call writes s3 (predecessor "s2").
   */
  private void outputDeletedSections(String previousId) throws IOException {
    if (this.runDiffX == DiffType.COMBINED) {
      Collection<Section> old_secs = this.oldSections.values();
      for (Section old_sec : old_secs) {
        // contains relies on Section.equals, so an old section counts as kept when a new section
        // has the same id.
        if (!this.newSections.contains(old_sec) && previousId.equals(old_sec.previousSectionId)) {
          outputDeletedSection(old_sec);
          old_sec.previousSectionId = null;
          outputDeletedSections(old_sec.id);
        }
      }
    }
  }

  private void outputDeletedSection(Section old_sec) throws IOException {
    // The stored start tag already includes any titles, and deleted="true" is inserted right after
    // "<section".
    this.output.writeXML(old_sec.startTag.replace("<section", "<section deleted=\"true\""));
    if (!old_sec.startTag.endsWith(">"))
      this.output.writeXML(">");

    for (String frag : old_sec.fragments) {
      Fragment f = this.newFragments.get(frag);
      // Only old fragments with no new entry or no new content are written as placeholders;
      // fragments that moved elsewhere are left out.
      if (f == null || f.content == null)
        outputDeletedFragment(frag);
    }
    this.output.writeXML("</section>");
  }

  /**
   * Writes an empty placeholder carrying only the id and a deleted flag, not the old content.
   */
  private void outputDeletedFragment(String id) throws IOException {
    this.output.openElement("fragment");
    this.output.attribute("id", id);
    this.output.attribute("deleted", "true");
    this.output.closeElement();
  }

  /**
   * For each deleted fragment, scans the old fragment ids from last to first. Once the deleted id
   * is found, the nearest earlier id that is either deleted too or still in the new section
   * becomes its key. Example: old a, b, c with b and c deleted and a kept gives a→b and b→c. A
   * deleted fragment that was first in the old section gets no key.
   */
  private Map<String, String> findDeletedFragmentLocation(Section section) {
    Map<String, String> deletedlocation = new HashMap<>();

    // Find deleted fragment location in section
    Section oldsection = this.oldSections.get(section.id);
    if (oldsection != null) {
      for (String deleted : oldsection.deletedFragments) {
        boolean found = false;
        ListIterator<String> oldfrags = oldsection.fragments.listIterator(oldsection.fragments.size());

        while (oldfrags.hasPrevious()) {
          String oldfrag = oldfrags.previous();
          if (deleted.equals(oldfrag)) {
            found = true;
          } else if (found && (oldsection.deletedFragments.contains(oldfrag) || section.fragments.contains(oldfrag))) {
            deletedlocation.put(oldfrag, deleted);
            break;
          }
        }
      }
    }
    return deletedlocation;
  }

  /**
   * Collects the old version without writing output: document properties from uri, locator stamps
   * and labels, section start tags with titles, and serialized fragment and metadata content.
   */
  public void startOldElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
    // ignore child content elements of media fragments
    if (this.inMediaFragment == 0) {
      if ("uri".equals(localName)) {

        // compareto properties
        this.oldTitle = attributes.getValue("title");
        this.oldDocID = attributes.getValue("docid");

        // Scheme, host, port and path are taken only for external URIs; otherwise they stay null
        // and are left off compareto.
        if ("true".equals(attributes.getValue("external"))) {
          this.oldScheme = attributes.getValue("scheme");
          this.oldHost = attributes.getValue("host");
          this.oldPort = attributes.getValue("port");
          this.oldPath = attributes.getValue("path");
          this.oldDecodedPath = attributes.getValue("decodedpath");
        }

        this.inURI = true;
      } else if (this.inURI && "labels".equals(localName)) {
        this.text = new StringBuilder();
      } else if (this.inURI && "description".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("locator".equals(localName)) {
        this.currentLocatorFragment = attributes.getValue("fragment");
        Fragment f = new Fragment();
        f.modified = attributes.getValue("modified");
        f.editid = attributes.getValue("editid");
        this.oldFragments.put(this.currentLocatorFragment, f);
      } else if (this.currentLocatorFragment != null && "labels".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("section".equals(localName)) {
        XMLStringWriter section = new XMLStringWriter(XML.NamespaceAware.No);
        openElement(section, localName, attributes);
        this.currentSection = new Section(attributes.getValue("id"), section.toString());
        this.oldSections.put(attributes.getValue("id"), this.currentSection);
      } else if (this.currentSection != null && "title".equals(localName)) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if (PSMLContentUtils.isFragmentElement(localName)) {
        this.currentContentFragment = attributes.getValue("id");
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      } else if ("properties".equals(localName) && this.currentContentFragment == null) {
        this.currentContentFragment = "default";
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
      }
    }

    if (this.xml != null) {
      openElement(this.xml, localName, attributes);
    }
  }

  /**
   * Ends are handled in two steps: the first chain closes captures and stores simple values, and
   * the second stores finished fragments and links sections in order.
   */
  public void endOldElement(String ns, String localName, String qName) throws SAXException {
    if (this.inMediaFragment != 0) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
      return;
    }
    if (this.inURI && "labels".equals(localName) && this.text != null) {
      this.oldLabels = this.text.toString();
      this.text = null;
    } else if (this.inURI && "description".equals(localName) && this.text != null) {
      this.oldDescription = this.text.toString();
      this.text = null;
    } else if ("uri".equals(localName)) {
      this.inURI = false;

    } else if (this.currentLocatorFragment != null && "labels".equals(localName) && this.text != null) {
      String labels = this.text.toString();
      // Empty labels are not stored, so compare blocks carry a labels element only when there was
      // text.
      if (!labels.isEmpty() && this.oldFragments.containsKey(this.currentLocatorFragment)) {
        this.oldFragments.get(this.currentLocatorFragment).labels = labels;
      }
      this.text = null;
      this.currentLocatorFragment = null;
    } else if (this.currentSection != null && "title".equals(localName)) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close title tag", ex);
      }
      this.currentSection.addTitle(this.xml.toString());
      this.xml = null;
    } else if (this.xml != null) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write end tag for " + localName, ex);
      }
    }

    // Stores the captured markup under the fragment id, or under "default" for metadata
    // properties. An entry created by a locator keeps its modified stamp, editid and labels.
    if ((PSMLContentUtils.isFragmentElement(localName) && this.currentContentFragment != null)
        || ("properties".equals(localName) && "default".equals(this.currentContentFragment))) {
      Fragment f = this.oldFragments.get(this.currentContentFragment);
      if (f == null) {
        f = new Fragment();
        this.oldFragments.put(this.currentContentFragment, f);
      }
      f.content = this.xml.toString();
      if (this.currentSection != null) {
        // The id is pushed in document order onto the section that was opened last, and the
        // fragment keeps a link back to it so deletions can be recorded there later.
        this.currentSection.fragments.push(this.currentContentFragment);
        f.section = this.currentSection;
      }
      this.currentContentFragment = null;
      this.xml = null;
    } else if ("metadata".equals(localName) && this.oldFragments.get("default") == null) {
      Fragment f = new Fragment();
      f.content = "<properties/>";
      this.oldFragments.put("default", f);
    } else if ("section".equals(localName)) {
      // Records what came before this section, either "default", a section id or "toc:N". Example:
      // section s1, then a toc, then section s2 gives s1 the value "default" and s2 the value
      // "toc:1".
      this.currentSection.previousSectionId = this.previousSectionId;
      this.previousSectionId = this.currentSection.id;
    } else if ("toc".equals(localName)) {
      this.tocNumber++;
      this.previousSectionId = "toc:"+this.tocNumber;
    }
  }

  /**
   * Copies an element and its attributes by local name. The ids of xref and blockxref are dropped,
   * so two links that differ only in id serialize identically and compare as equal.
   */
  private void openElement(XMLWriter where, String localname, Attributes attributes) throws SAXException {
    try {
      where.openElement(localname);
      for (int i = 0; i < attributes.getLength(); i++) {
        String attname = attributes.getLocalName(i);
        // the id of xrefs and blockxrefs is omitted
        if (("xref".equals(localname) || "blockxref".equals(localname))
            && "id".equals(attname))
          continue;
        where.attribute(attname, attributes.getValue(i));
      }
    } catch (IOException ex) {
      throw new SAXException("Failed to write start tag for " + localname, ex);
    }
  }

  /**
   * A compare block is written when only one side exists, when the new modified stamp differs from
   * the old one (including new null with old non-null), or always when autoNumbered is set.
   * Example: new modified "5", old "4" qualifies; both null qualifies only with autoNumbered.
   */
  private void addCompare(Fragment newone, Fragment oldone, String fragment) throws SAXException {
    // If old fragment not found or new fragment not found or old fragment modified different to new or not present on old or auto numbered, add <compare>
    if ((newone == null && oldone != null)
        || (newone != null && oldone == null)
        || ((newone != null && oldone != null) &&
            ((newone.modified != null && !newone.modified.equals(oldone.modified))
             || (newone.modified == null && oldone.modified != null) || autoNumbered))) {

      String n = (newone != null) ? newone.content : null;
      String o = (oldone != null) ? oldone.content : null;

      // A missing side is replaced by an empty fragment generated from the other side's content,
      // so the diff shows full insertion or deletion.
      String newcontent = (n == null) ? RuleUtils.generateEmptyFragment(o) : n;
      String oldcontent = (o == null) ? RuleUtils.generateEmptyFragment(n) : o;

      // Nothing to compare if the contents are identical
      if (newcontent.equals(oldcontent))
        return;

      try {
        this.output.openElement(COMPARE_ELEMENT);
        // Without old content the content element holds just an empty fragment carrying the id.
        if (oldone != null) {
          if (oldone.editid != null) {
            this.output.attribute("editid", oldone.editid);
          }
          if (oldone.labels != null && !oldone.labels.isEmpty()) {
            this.output.element("labels", oldone.labels);
          }
          if (oldone.content != null && !oldone.content.isEmpty()) {
            this.output.openElement("content");
            this.output.writeXML(oldone.content);
            this.output.closeElement();
          } else {
            this.output.openElement("content");
            this.output.openElement("fragment");
            this.output.attribute("id", fragment);
            this.output.closeElement();
            this.output.closeElement();
          }
        } else {
          this.output.openElement("content");
          this.output.openElement("fragment");
          this.output.attribute("id", fragment);
          this.output.closeElement();
          this.output.closeElement();
        }
        // PSMLDiffer gets the new content first and the old content second, and is limited to
        // maxEvents mutations; a DiffException surfaces below with the prefix parseNewContent
        // checks for.
        if (this.runDiffX == DiffType.COMBINED) {
          StringWriter diffout = new StringWriter();
          PSMLDiffer differ = new PSMLDiffer(this.maxEvents);
          differ.diff(new StringReader(newcontent), new StringReader(oldcontent), diffout);
          String diffx = diffout.toString();
          this.output.openElement("diff");
          this.output.writeXML(diffx);
          this.output.closeElement();
        } else if (this.runDiffX == DiffType.SPLIT) {
          // Old and new content are tracked as a pair. The reverse tracking is written in DEL mode
          // as the diff here, and the forward tracking is kept so writeTrackedChanges can output
          // the new side in INS mode.
          OriginTracker<String> tracker = new OriginTracker<>();
          List<TrackedContent<String>> changes = new ArrayList<>();
          changes.add(toTrackedContent(oldcontent));
          changes.add(toTrackedContent(newcontent));

          StringWriter psml = new StringWriter();
          DiffXMLOutput<String> resultsOutput = new DiffXMLOutput<>(psml);
          resultsOutput.setMode(Operator.DEL);
          resultsOutput.write(tracker.trackReverse(changes));
          this.output.openElement("diff");
          this.output.writeXML(psml.toString());
          this.output.closeElement();

          this.trackedFragments.put(fragment, tracker.track(changes, false));
        }
        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to write compare tag for fragment " + fragment, ex);
      } catch (DiffException ex) {
        throw new SAXException("Failed to run diffX for fragment " + fragment + ": " + ex.getMessage(), ex);
      }

    }
  }

  /**
   * Returns false when no tracked sequence exists, which is every case outside SPLIT mode, so
   * callers fall back to writing the plain content.
   */
  boolean writeTrackedChanges(String fragment) throws SAXException {
    TrackedSequence tracked = this.trackedFragments.get(fragment);
    if (tracked == null)
      return false;
    StringWriter psml = new StringWriter();
    DiffXMLOutput<String> resultsOutput = new DiffXMLOutput<>(psml);
    resultsOutput.setMode(Operator.INS);

    try {
      resultsOutput.write(tracked);
      this.output.writeXML(psml.toString());
      return true;
    } catch (IOException ex) {
      throw new SAXException("Failed to write tracked changes for fragment " + fragment, ex);
    } catch (DiffException ex) {
      throw new SAXException("Failed to run forward diffX for fragment " + fragment, ex);
    }
  }

  /**
   * Notes are loaded once for the whole document. The start date is the compared version's date,
   * unless comparing the original, and the end date is the current version's date.
   */
  private void addNotes(String fragment, XMLWriter where) throws SAXException {
    if (this.notes == null) {
      try {
        Date start = (!this.compareOriginal && this.compareVersion != null) ? this.compareVersion.getDate() : null;
        Date end = (this.currentVersion == null) ? null : this.currentVersion.getDate();
        // Outside original comparisons, dates are swapped when only the end is known or when the
        // end precedes the start. Example: a compared version dated after the current version
        // makes the current date the start and the compared date the end.
        if (!this.compareOriginal &&
            ((start == null && end != null)
            || (start != null && end != null && end.before(start)))) {
          Date temp = start;
          start = end;
          end = temp;
        }
        this.notes = DatabaseQuery.getXLinksByURIGroupNotesCreationBeforeAfter(this.database, this.uri, this.groupid, start, end);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load notes from DB", ex);
        throw new SAXException("Failed to load notes from DB", ex);
      }
    }

    List<XLink> mynotes = this.notes.get(fragment);
    String originals = this.originalNotes.get(fragment);

    // Nothing is written when the fragment has neither database notes nor original markup, so
    // locators without notes get no empty notes element.
    if (mynotes != null || originals != null) {
      try {
        where.openElement("notes");
        if (originals != null) {
          where.writeXML(originals);
        }
        if (mynotes != null)
          for (XLink note : mynotes) {
            PSMLContentBuilder.note(note, where);
          }
        where.closeElement();
      } catch (IOException ex) {
        LOGGER.error("Failed to write notes element for {}", fragment, ex);
        throw new SAXException("Failed to write notes element for " + fragment, ex);
      }
    }
  }

  /**
   * Turns the specified string into a tracked content.
   *
   * @param content
   *          The content.
   *
   * @return A tracked content with id the content and an empty origin.
   */
  public static TrackedContent<String> toTrackedContent(String content) {
    return new TrackedContent<>(content, "");
  }

  /**
   * Holds one fragment's data for either pass; editid, labels and section are set only in the old
   * pass, and content is serialized XML.
   */
  private final static class Fragment {
    private String modified = null;
    private String editid = null;
    private String labels = null;
    private String content = null;
    private Section section = null;
  }

  /**
   * Holds one section. startTag is its serialized start tag plus any titles, possibly without a
   * closing ">".
   */
  private final static class Section {
    private final String id;
    private String startTag;
    /**
     * Fragment ids in document order; a Stack is used so peek gives the last id added.
     */
    private Stack<String> fragments = new Stack<>();
    /**
     * Filled by outputDocument with ids of this old section's fragments that no longer have new
     * content or no longer exist.
     */
    private List<String> deletedFragments = new ArrayList<>();
    /**
     * Number of tocs that came after this new section before the next section began.
     */
    private int tocsAfter = 0;
    private String previousSectionId = null;

    public Section(String id, String tag) {
      this.id = id;
      this.startTag = tag;
    }

    /**
     * Closes an open start tag before appending, so several titles follow one another after the
     * tag.
     */
    public void addTitle(String xml) {
      if (!this.startTag.endsWith(">"))
        this.startTag += ">";
      this.startTag += xml;
    }

    /**
     * Two sections are equal when both have the same non-null id. For an object of another class,
     * the result is whether the two class names match.
     */
    @Override
    public boolean equals(Object o) {
      if (o == null)
        return false;
      if (o.getClass() != getClass())
        return getClass().getName().equals(o.getClass().getName());
      return this.id != null && this.id.equals(((Section)o).id);
    }
  }
}
