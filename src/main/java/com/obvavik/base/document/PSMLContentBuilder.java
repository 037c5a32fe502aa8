package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackedSequence;
import com.obvavik.base.diff.TrackedToken;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to build PSML from a set of content with XRefs resolved.
 *
 */
public final class PSMLContentBuilder {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentBuilder.class);

  /**
   * This is both the page size for release queries and the cap on versions listed in documentinfo.
   */
  private static final int MAX_VERSIONS = 100;

  /**
   * The element name for the labels/fragment: <em>labels</em>.
   */
  private static final String LABELS_ELEMENT = "labels";

  /**
   * The attribute name for the obvavik schema version: <em>schemaversion</em>.
   */
  private static final String SCHEMA_VERSION_ATTRIBUTE = "schemaversion";

  /**
   * The ObvaVik schema version value: <em>1.4</em>.
   */
  private static final String SCHEMA_VERSION_VALUE = "1.4";

  /**
   * The document root element attribute name for the document type: <em>type</em>.
   */
  private static final String TYPE_ATTRIBUTE = "type";

  /**
   * The attribute name for a URI or publication identifier: <em>id</em>.
   */
  private static final String ID_ATTRIBUTE = "id";

  /**
   * The document root element attribute name for the document details level: <em>level</em>.
   */
  private static final String LEVEL_ATTRIBUTE = "level";

  /**
   * The element name for the document version: <em>version</em>.
   */
  private static final String VERSION_ELEMENT = "version";

  private final URI uri;

  private final Group group;

  private final @Nullable Group xrefGroup;

  private final Database database;

  private Transaction transaction = null;

  private @Nullable Long draftMemberId = null;

  /**
   * This is either a version or an event XLink. Its date limits every edit, XRef and structure
   * query.
   */
  private @Nullable XLink version = null;

  private boolean originalVersion = false;

  private boolean trackOriginal = false;

  private @Nullable ReverseXRefs loadedReverseXRefs = null;

  private @Nullable Map<String, Collection<Long>> loadedOutgoingXRefs = null;

  /**
   * This cache is keyed by fragment plus the draft flag. Entries, null results included, live as
   * long as the builder.
   */
  private final Map<String, LoadedXLink> fragmentsInTheDB = new HashMap<>();

  private boolean track = false;

  /**
   * -1 means no comparison, 0 means the original, and any other value is an XLink ID.
   */
  private long compareId = -1;

  private @Nullable Map<String, List<Long>> fragmentEditIDs = null;

  private @Nullable Map<String, TrackedFragment> fragmentTracking = null;

  /**
   * Number of edits loaded for tracking since the transaction was last restarted.
   */
  private int editsTrackedCounter = 0;

  /**
   * Create a new API PSML content builder.
   *
   * @param u     The URI object to build the PSML for, cannot be <code>null</code>
   * @param grp   The subscription group to publish into, cannot be <code>null</code>
   * @param db    A valid database connection
   *
   * @throws QueryFailedException   If there is an issue getting the public group
   */
  public PSMLContentBuilder(URI u, Group grp, Database db) throws QueryFailedException {
    // For an external URI, content queries use the public group, while xrefGroup keeps the group
    // passed in for reverse XRefs.
    uri = u;
    if (u.getExternal()) {
      group = GroupRule.getPublicGroup(db);
    } else {
      group = grp;
    }
    xrefGroup = grp;
    database = db;
  }

  public void setTransaction(Transaction tr) {
    transaction = tr;
  }

  public void setVersion(@Nullable XLink release) {
    version = release;
  }

  /**
   * Use the original version of the URI (as at its creation date).
   */
  void setOriginalVersion() {
    originalVersion = true;
  }

  void setTrackOriginal() {
    trackOriginal = true;
  }

  void setCompareId(long compareid) {
    compareId = compareid;
  }

  void setTrack(boolean trackFlag) {
    track = trackFlag;
  }

  void setDraftMemberId(Long id) {
    draftMemberId = id;
  }

  private @Nullable Collection<Long> getReverseXRefs(String fragment) throws QueryFailedException {
    if (xrefGroup == null) {
      return null;
    }
    if (loadedReverseXRefs == null) {
      // The same date is used both as the creation cut-off and as the status-change bound. It is
      // the version date, the URI creation date for the original, or null for no limit.
      Date limitDate = version != null ? version.getDate() : originalVersion ? uri.getDateCreated() : null;
      // Page 1 is requested with one row more than the maxReverseXRefs setting, so 1001 rows with
      // the default of 1000. documentInfo reports limitreached from the loaded result.
      loadedReverseXRefs = DatabaseQuery.getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(database,
          uri, xrefGroup,
          limitDate, limitDate,
          1, GlobalSettings.getInt("maxReverseXRefs", 1000) + 1);
    }
    // The first load is reused for every fragment. A null result is not cached, so the query runs
    // again on the next call.
    return loadedReverseXRefs == null ? null : loadedReverseXRefs.getReverseXRefs(fragment);
  }

  public URI getURI() {
    return uri;
  }

  private @Nullable Collection<Long> getOutgoingXRefs(String fragment) throws QueryFailedException {
    if (loadedOutgoingXRefs == null) {
      Date limitDate = version != null ? version.getDate() : (originalVersion ? uri.getDateCreated() : null);
      loadedOutgoingXRefs = DatabaseQuery.getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(database,
          uri, group,
          limitDate, limitDate);
    }
    return loadedOutgoingXRefs == null ? null : loadedOutgoingXRefs.get(fragment);
  }

  /**
   * Output this source document as a PSML <code>&lt;document&gt;</code>.
   *
   * @param attributes extra attributes to add to the <code>document</code> element.
   * @param output     where to write the document to.
   *
   * @throws IOException If there is any issue writing to the XML writer
   */
  public void document(@Nullable Attributes attributes, XMLWriter output) throws IOException {
    output.openElement("document");
    output.attribute(ID_ATTRIBUTE, String.valueOf(this.uri.getId()));
    output.attribute(SCHEMA_VERSION_ATTRIBUTE, SCHEMA_VERSION_VALUE);
    String type = URIRule.getStyleConfig(this.uri);
    if (type != null) {
      output.attribute(TYPE_ATTRIBUTE, type);
    }
    Date date = this.uri.getLastModified() != null? this.uri.getLastModified() : this.uri.getDateCreated();
    if (originalVersion) {
      date = this.uri.getDateCreated();
    } else if (version != null ) {
      date = version.getDate();
    }
    if (date != null) {
      output.attribute("date", ISO8601.format(date.getTime(), ISO8601.DATETIME));
    }
    if (!originalVersion) {
      try {
        List<XLink> workflows = URIRule.getWorkflowsForURI(this.database, this.uri, null);
        // The list is walked from the end, and the first workflow whose ID is not above the
        // version's ID supplies the status. Without a version, the last workflow in the list is
        // used. No status is written for the original version.
        ListIterator<XLink> workflowi = workflows.listIterator(workflows.size());
        while (workflowi.hasPrevious()) {
          XLink workflow = workflowi.previous();
          if (version == null || workflow.getId() <= version.getId()) {
            output.attribute("status", workflow.getStatus());
            break;
          }
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load status", ex);
      }
    }
    if (version != null) {
      // Versions are shown by title, and other events as "event:" plus the ID, for example
      // "event:42".
      output.attribute(VERSION_ELEMENT, XLinks.isVersion(version)?version.getContentTitle():"event:"+version.getId());
    } else if (originalVersion) {
      output.attribute(VERSION_ELEMENT, "original");
    } else {
      output.attribute(VERSION_ELEMENT, "current");
    }
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        final String name = attributes.getLocalName(i);
        // Reserved names are skipped so that a caller can't write an attribute a second time. A
        // caller-supplied set marks the level as portable.
        if (!ID_ATTRIBUTE.equals(name)
            && !SCHEMA_VERSION_ATTRIBUTE.equals(name)
            && !VERSION_ELEMENT.equals(name)
            && !TYPE_ATTRIBUTE.equals(name)
            && !LEVEL_ATTRIBUTE.equals(name)
            && !"status".equals(name)
            && !"date".equals(name)) {
          output.attribute(name, attributes.getValue(i));
        }
      }
      output.attribute(LEVEL_ATTRIBUTE, "portable");
    } else {
      output.attribute(LEVEL_ATTRIBUTE, "metadata");
    }
  }

  /**
   * Output a fragment from the file or document store.
   * <p>XRefs will be resolved as necessary if the fragment is PSML.</p>
   *
   * @param fragment                The fragment to output
   * @param loader                  For loading fragments sources
   * @param resolveXRefs            If this is {@code true} XRefs will be resolved from the database
   * @param includeDraft            If {@code true}, a draft of the fragment will be included. If {@code false}
   *                                   only the saved edits will be listed.
   * @param output                  The XML writer to write to
   *
   * @return {@code true} if a fragment was printed out
   *
   * @throws IOException If there is any issue writing to the XML writer
   */
  public boolean fragment(String fragment, FragmentDetailsLoader loader,
      boolean resolveXRefs, boolean includeDraft, XMLWriter output) throws IOException {
    // When tracking and a tracked sequence exists, the forward diff with INS markers replaces the
    // normal fragment output. A DiffException returns false without writing. A null sequence falls
    // through to the database or file content below.
    if (track) {
      TrackedFragment tracked = getTrackedSequence(fragment);
      try {
        if (tracked != null) {
          StringWriter psml = new StringWriter();
          TrackerXMLOutput<FragmentTracker.Edit> resultsOutput = new TrackerXMLOutput<>(psml);
          resultsOutput.setReference(FragmentTracker::toOriginReference);
          resultsOutput.setTextFormat(FragmentTracker::toOriginAttributes);
          resultsOutput.setElement(Operator.INS);
          resultsOutput.write(tracked.forward);
          output.writeXML(psml.toString());
          return true;
        }
      } catch (DiffException ex) {
        LOGGER.error("Failed to compute diffX when tracking document changes for fragment {} in document {}", fragment, uri.getId(), ex);
        return false;
      }
    }
    // Drafts are excluded here. A draft-only fragment reaches draft() only through the file branch
    // when includeDraft is set.
    XLink lastedit = loadLastEditFragmentFromDB(fragment, false);
    if (lastedit == null) {
      // load from file
      String content = loader.getFragmentContent(fragment);
      // The "default" fragment never takes labels from the loader.
      String labels = "default".equalsIgnoreCase(fragment) ? null : loader.getLabels(fragment);
      if (content != null) {
        resolveLabelsXRefs(fragment, content, true, labels,
            resolveXRefs && !content.startsWith("<media-fragment"), output);
        return true;
      } else if (includeDraft) {
        return draft(fragment, output);
      } else {
        return false;
      }
    } else if ("Documentation-Hidden".equals(lastedit.getContentRole())) {
      return true;
    }
    // load from DB
    Iterator<Content> contents = lastedit.getContents();
    // Only the first content of the edit is used. An edit with no content writes nothing and still
    // returns true.
    if (contents.hasNext()) {
      Content c = contents.next();
      String mediatype = c.getType();
      String labels = String.join(",", Labels.getLabels(lastedit));
      if ("application/vnd.obvavik.psml+xml".equals(mediatype)) {
        resolveLabelsXRefs(fragment, c.getData(), false, labels,
            resolveXRefs && !"Documentation-Draft".equals(lastedit.getStatus()), output);
      } else {
        output.openElement("media-fragment");
        output.attribute(ID_ATTRIBUTE, fragment);
        String type = PSMLContentUtils.getFragmentType(lastedit);
        if (type != null) {
          output.attribute(TYPE_ATTRIBUTE, type);
        }
        if (labels != null && !labels.isEmpty()) {
          output.attribute(LABELS_ELEMENT, labels);
        }
        if (mediatype != null) {
          output.attribute("mediatype", mediatype);
          // XML media types are written as markup. Every other type is written as escaped text.
          if (RuleUtils.isXMLMediaType(mediatype)) {
            output.writeXML(c.getData());
          } else {
            output.writeText(c.getData());
          }
        } else {
          output.writeText(c.getData());
        }
        output.closeElement();
      }
    }
    return true;
  }

  /**
   * Output a draft only for a fragment from the file or document store.
   * <p>Empty fragments will be added based on the data retrieved from the database.
   * </p>
   *
   * @param fragment                The fragment to output
   * @param output The XML writer to write to
   *
   * @return {@code true} if a fragment draft was printed out.
   *
   * @throws IOException If there is any issue writing to the XML writer
   */
  private boolean draft(String fragment, XMLWriter output) throws IOException {
    // load draft from DB
    XLink lastdraft = loadLastEditFragmentFromDB(fragment, true);
    // Only an edit whose status is Draft produces output. It is written as an empty element named
    // after the first element of the draft content and carrying only the fragment ID.
    if (lastdraft != null && "Documentation-Draft".equals(lastdraft.getStatus())) {
      Iterator<Content> contents = lastdraft.getContents();
      if (contents.hasNext()) {
        Content c = contents.next();
        String mediatype = c.getType();
        if ("application/vnd.obvavik.psml+xml".equals(mediatype)) {
          // find the element name of the first element
          Matcher m = PSMLContentUtils.FRAGMENT_PATTERN.matcher(c.getData());
          if (m.find()) {
            output.openElement(m.group(1));
            output.attribute(ID_ATTRIBUTE, fragment);
            output.closeElement();
          }
        } else {
          output.openElement("media-fragment");
          output.attribute(ID_ATTRIBUTE, fragment);
          String type = PSMLContentUtils.getFragmentType(lastdraft);
          if (type != null) {
            output.attribute(TYPE_ATTRIBUTE, type);
          }
          if (mediatype != null) {
            output.attribute("mediatype", mediatype);
          }
          output.closeElement();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Write a fragment to the output with the resolved XRefs.
   * <p>Labels will be added to the fragment element if not already specified.</p>
   *
   * @param fragment  The fragment to output
   * @param xmlContent  The XML content to parse for xrefs and images
   * @param orig        If this is the original content, references that aren't in the database will have their target removed
   * @param labels      Labels to add to the first element of the fragment (if a fragment content)
   * @param xref        If this is {@code true} outgoing XRefs from the database will be matched
   * @param output      The XML writer to write to
   *
   * @throws IOException If there is any issue writing to the XML writer
   */
  private void resolveLabelsXRefs(String fragment, @Nullable String xmlContent, boolean orig,
      @Nullable String labels, boolean xref, XMLWriter output) throws IOException {
    if (xmlContent != null && !xmlContent.isEmpty()) {
      try {
        List<XRef> xrefs = null;
        // When XRefs aren't resolved, xrefs stays null. XRefCreator then copies xref, blockxref,
        // image and link elements through unchanged instead of rebuilding them.
        if (xref) {
          // get outgoing XRefs
          xrefs = new ArrayList<>();
          Collection<Long> xlids = getOutgoingXRefs(fragment);
          if (xlids != null) {
            for (Long xlid : xlids) {
              try {
                // An XLink that can't form an XRef is logged and skipped, and the rest of the
                // fragment still resolves.
                xrefs.add(new XRef(DatabaseQuery.getXLinkById(this.database, xlid)));
              } catch (IllegalArgumentException ex) {
                LOGGER.error("Found invalid XRef XLink {}: {}", xlid, ex.getMessage());
              }
            }
          }
        }
        XRefCreator xrefCreator = new XRefCreator(this.database, this.uri, fragment, this.group,
            xrefs, orig, labels, output);
        List<String> errors = new ArrayList<>();
        try {
          XMLHelpers.parse(new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8)),
              xrefCreator, errors, null);
        } catch (FoundationException ex) {
          LOGGER.error("Failed to parse PSML from DB for fragment {}", fragment, ex);
          throw new IOException("Failed to parse PSML from DB", ex);
        }
        if (!errors.isEmpty()) {
          // Only the first parse error is reported. Any output already written for the fragment
          // stays in the writer.
          throw new IOException("Failed to parse PSML from DB: " + errors.get(0));
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load content from DB for fragment {}", fragment, ex);
      }
    }
  }

  /**
   * Output documentinfo details for this URI as a PSML <code>&lt;documentinfo&gt;</code>.
   *
   * @param output  where to write the documentinfo element
   *
   * @throws IOException if there is any issue writing to the XML writer
   */
  void documentInfo(XMLWriter output) throws IOException {
    output.openElement("documentinfo");
    uri(output);
    try {
      Publication pub = DatabaseQuery.getPublicationByRootURI(database, uri, false);
      if (pub != null) {
        Publications.print(pub, new UniversalPrinter(new XMLOutputPrinter(output)));
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load publication", ex);
    }
    // A version XLink lists just itself. An event XLink is not a version, so it falls through to
    // the release listing unless the original was requested.
    if (XLinks.isVersion(version)) {
      output.openElement("versions");
      // Only this version.
      version(version, output);
      output.closeElement();
    } else if (!originalVersion) {
      try {
        URIRule.LimitReached limit = new URIRule.LimitReached();
        List<XLink> versions = new ArrayList<>();
        // Pages of MAX_VERSIONS releases are fetched while the limit flag stays set and fewer than
        // MAX_VERSIONS have been gathered. A full first page of 100 therefore ends the loop after
        // one query.
        int page = 1;
        do {
          versions.addAll(URIRule.getReleasesForURI(database, uri, null, page, MAX_VERSIONS, limit));
          page++;
        } while (limit.reached && versions.size() < MAX_VERSIONS);
        if (!versions.isEmpty()) {
          output.openElement("versions");
          // Only the first MAX_VERSIONS entries are printed. limitreached tells the reader that
          // more releases may exist.
          if (limit.reached || versions.size() > MAX_VERSIONS) {
            output.attribute("limitreached", "true");
          }
          for (int i = 0; i < versions.size() && i < MAX_VERSIONS; i++) {
            version(versions.get(i), output);
          }
          output.closeElement();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load versions", ex);
      }
    }
    // compareId -1 turns the comparison off, 0 means the original, and any other value is the
    // XLink ID to compare to.
    if (track && compareId > -1) {
      output.openElement("compareto");
      if (compareId == 0) {
        output.attribute(VERSION_ELEMENT, "original");
        if (uri.getDateCreated() != null) {
          output.attribute("date", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
        }
      } else {
        try {
          XLink xl = DatabaseQuery.getXLinkById(database, compareId);
          if (xl != null) {
            output.attribute(VERSION_ELEMENT, XLinks.isVersion(xl) && xl.getContentTitle() != null ? xl.getContentTitle() : "event:" + compareId);
            output.attribute("versionid", xl.getId().toString());
            if (xl.getDate() != null) {
              output.attribute("date", ISO8601.format(xl.getDate().getTime(), ISO8601.DATETIME));
            }
          }
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load compare version", ex);
        }
      }
      if (URIRule.isPSML(uri)) {
        try {
          // When the database has no structure for the compare point, it is rebuilt by parsing the
          // file on disk. Any exception is logged, so the compareto element is still closed.
          XLink structure = DatabaseQuery.getXLinkURIStructure(this.database, this.uri, this.group,
              compareId == 0? uri.getDateCreated() : null, compareId, false);
          if (structure == null) {
            StructureBuilder handler = new StructureBuilder();
            File originalFile = new File(URIRule.getRealPath(uri.getPath()));
            XMLHelpers.parse(new FileInputStream(originalFile), handler);
            output.openElement("structure");
            output.writeXML(handler.getStructureXML());
            output.closeElement();
          } else {
            output.openElement("structure");
            output.writeXML(structure.getContents().next().getData());
            output.closeElement();
          }
        } catch (Exception ex) {
          LOGGER.error("Failed to load compare structure", ex);
        }
      }
      output.closeElement();
    }
    try {
      // Reverse XRefs to the "default" fragment are listed at document level. Per-fragment reverse
      // XRefs go in each locator.
      Collection<Long> reverseXRefs = getReverseXRefs("default");
      if (reverseXRefs != null && !reverseXRefs.isEmpty()) {
        output.openElement("reversexrefs");
        if ((loadedReverseXRefs != null) && loadedReverseXRefs.isLimitReached()) {
          output.attribute("limitreached", "true");
        }
        for (Long reverse : reverseXRefs) {
          XRef xref = new XRef(DatabaseQuery.getXLinkById(database, reverse));
          xref.reverseXRefToPSML(output, true);
        }
        output.closeElement();
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load main reverse XRefs", ex);
    }
    output.closeElement();
  }

  /**
   * Output URI details as a PSML <code>&lt;uri&gt;</code>.
   *
   * @param output  To where to write the content to.
   *
   * @throws IOException if there is any issue writing to the XML writer
   */
  public void uri(XMLWriter output) throws IOException {
    output.openElement("uri", true);
    output.attribute("id", uri.getId().toString());
    boolean external = URIs.isExternal(uri);
    output.attribute("external", Boolean.toString(external));
    if (external) {
      if (uri.isArchived()) {
        output.attribute("archived", "true");
      }
      if (uri.isFolder()) {
        output.attribute("folder", "true");
      }
    } else if (URIRule.isInternalArchived(uri)) {
      output.attribute("archived", "true");
    }
    output.attribute("mediatype", uri.getType());
    if (uri.getSize() != null && uri.getSize() > 0) {
      output.attribute("size", String.valueOf(uri.getSize()));
    }
    String doctype = URIRule.getStyleConfig(uri);
    if (!Strings.isEmpty(doctype)) {
      output.attribute(external ? "urltype" : "documenttype", doctype);
    }
    if (uri.getDateCreated() != null) {
      output.attribute("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    if (version != null && version.getDate() != null) {
      output.attribute("modified", ISO8601.format(version.getDate().getTime(), ISO8601.DATETIME));
    } else if (!originalVersion && uri.getLastModified() != null) {
      output.attribute("modified", ISO8601.format(uri.getLastModified().getTime(), ISO8601.DATETIME));
    }
    XLink xl = null;
    // For a version or the original, the details come from the URI XLink at that point, with ID 0
    // standing for the original. Otherwise the current URI fields are used.
    if (version != null || originalVersion) {
      Long id = version != null ? version.getId() : 0L;
      xl = URIRule.getURIXLink(uri, id, database);
    }
    if (xl != null) {
      Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
      URL hosturl = null;
      if (props.containsKey("hosturl")) {
        try {
          hosturl = new URL(props.get("hosturl").get(0));
        } catch (MalformedURLException ex) {
          LOGGER.warn("Malformed hosturl on XLink ID {}", xl.getId());
        }
      }
      if (hosturl != null) {
        output.attribute("scheme", hosturl.getProtocol());
        output.attribute("host", hosturl.getHost());
        output.attribute("port", hosturl.getPort() == -1 ? Rules.getDefaultPort(hosturl.getProtocol()) : hosturl.getPort());
      } else {
        output.attribute("scheme", uri.getScheme());
        output.attribute("host", uri.getHost().getName());
        output.attribute("port", uri.getPort().toString());
      }
      String path;
      if (props.containsKey("path") || props.containsKey("origpath")) {
        // origpath wins over path. An empty list falls back to the URI's own path.
        List<String> p = props.containsKey("origpath") ? props.get("origpath"): props.get("path");
        path = p.isEmpty() ? uri.getPath() : p.iterator().next();
      } else {
        path = URIRule.getURIPathForOutput(uri);
      }
      output.attribute("path", path);
      output.attribute("decodedpath", URLCoder.decode(path));
      String userTitle = xl.getContentTitle();
      if (userTitle != null && !userTitle.isEmpty()) {
        output.attribute("title", xl.getContentTitle());
      }
      if (props.containsKey("docid")) {
        output.attribute("docid", props.get("docid").get(0));
      }
      if (external) {
        if (URIs.isURLPSSource(uri)) {
          output.attribute("source", "obvavik");
        } else if (uri.getHost().isVirtual()) {
          output.attribute("source", "virtual");
        }
      }
      if (userTitle != null && !userTitle.isEmpty()) {
        output.element("displaytitle", userTitle);
      } else if (path.indexOf('/') == -1) {
        output.element("displaytitle", path);
      } else {
        output.element("displaytitle", path.substring(path.lastIndexOf('/') + 1));
      }
      if (props.containsKey("description")) {
        output.element("description", props.get("description").get(0));
      }
      List<String> labels = props.get("label");
      if (labels != null) {
        StringBuilder labs = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
          labs.append(labels.get(i)).append(i < labels.size() - 1 ? "," : "");
        }
        output.element(LABELS_ELEMENT, labs.toString());
      }
    } else {
      output.attribute("scheme", uri.getScheme());
      output.attribute("host", uri.getHost().getName());
      output.attribute("port", uri.getPort().toString());
      output.attribute("path", URIRule.getURIPathForOutput(uri));
      output.attribute("decodedpath", URIRule.getURIDecodedPathForOutput(uri));
      if (uri.getDocID() != null) {
        output.attribute("docid", uri.getDocID());
      }
      if (uri.getUserTitle() != null) {
        output.attribute("title", uri.getUserTitle());
      }
      output.element("displaytitle", uri.getDisplayTitle());
      if (uri.getDescription() != null) {
        output.element("description", uri.getDescription());
      }
      String labels = uri.getLabels();
      if (labels != null) {
        output.element(LABELS_ELEMENT, labels);
      }
    }
    output.closeElement();
  }

  /**
   *
   * @param output                  Where to write fragment details to.
   * @param fragmentDetailsLoader   Where to retrieve fragment content and modification dates from.
   *
   * @throws IOException    if there is any issue writing to the XML writer
   */
  void fragmentInfo(XMLWriter output, FragmentDetailsLoader fragmentDetailsLoader)
      throws IOException {
    output.openElement("fragmentinfo");
    if (URIRule.isPSML(uri)) {
      XLink structure = null;
      try {
        structure = DatabaseQuery.getXLinkURIStructure(this.database, this.uri,
            this.group, version != null ? version.getDate() : (originalVersion ? uri.getDateCreated() : null));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load structure for URIID " + uri.getId(), ex);
      }
      if (structure != null && structure.getDate() != null) {
        // A structure dated at URI creation has no recorded change in the database, so the
        // loader's structure date is used instead.
        if (structure.getDate().equals(uri.getDateCreated())) {
          if (fragmentDetailsLoader != null) {
            String modified = fragmentDetailsLoader.getStructureModifiedDate();
            if (modified != null) {
              output.attribute("structure-modified", modified);
            }
          }
        } else {
          output.attribute("structure-modified",
              ISO8601.format(structure.getDate().getTime(), ISO8601.DATETIME));
        }
      } else if (fragmentDetailsLoader != null) {
        String modified = fragmentDetailsLoader.getStructureModifiedDate();
        if (modified != null) {
          output.attribute("structure-modified", modified);
        }
      }
    }
    // Fragments that have locators are recorded here so the second loop emits only fragments
    // without one.
    Collection<String> alreadyDone = new ArrayList<>();
    Collection<Locator> locs = uri.getLocatorsCol();
    for (Locator loc : locs) {
      alreadyDone.add(loc.getFragment());
      // If file (not metadata) or meta has changed in DB
      if (fragmentHasContent(loc.getFragment(), fragmentDetailsLoader) || ("default".equals(loc.getFragment()) && compareId > -1)) {
        locator(loc, loc.getFragment(), fragmentDetailsLoader, true, output);
      }
    }
    // Loop for fragments not in locators
    for (String fragment : fragmentDetailsLoader.getFragments()) {
      if (!alreadyDone.contains(fragment)) {
        String locatorContent = fragmentDetailsLoader.getLocatorContent(fragment);
        String modified = fragmentDetailsLoader.getModifiedDate(fragment);
        // When tracking, a fragment with neither locator content nor a date still gets a locator
        // so its edits can be output.
        if (locatorContent != null || modified != null || track) {
          output.openElement("locator", true);
          output.attribute("fragment", fragment);
          if (modified != null) {
            output.attribute("modified", modified);
          }
          locatorEdits(fragment, output);
          if (locatorContent != null) {
            output.writeXML(locatorContent);
          }
          output.closeElement();
        }
      }
    }
    output.closeElement();
  }

  /**
   * Does the fragment have any content (file section, reversexrefs or DB edits)?
   *
   * @return  {@code true} if there is any content, notes or attached media
   */
  private boolean fragmentHasContent(String fragment, FragmentDetailsLoader loader) {
    // The "default" fragment is handled by metadata(), not as a content fragment.
    if ("default".equals(fragment)) {
      return false;
    }
    // Check if there is any content, notes or attached media
    XLink lastedit = loadLastEditFragmentFromDB(fragment, true);
    if (lastedit != null) {
      return true;
    }
    try {
      Collection<Long> reverseXRefs = getReverseXRefs(fragment);
      // Any non-null collection counts here, even an empty one.
      if (reverseXRefs != null) {
        return true;
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load reverse xrefs", ex);
    }
    return loader.getFragmentContent(fragment) != null || loader.getModifiedDate(fragment) != null;
  }

  /**
   * Output the <code>metadata</code> fragment details for this URI as a PSML <code>&lt;metadata&gt;</code>.
   *
   * @param output                  Where to write fragment details to.
   * @param loader                  Where to retrieve fragment content and modification dates from.
   *
   * @throws IOException    if there is any issue writing to the XML writer
   */
  public void metadata(XMLWriter output, FragmentDetailsLoader loader) throws IOException {
    String fragment = "default";
    Locator loc = null;
    // If several locators match, the last one wins.
    Iterator<Locator> i = this.uri.getLocators(Predicates.predicateLocatorFragment(this.database, fragment));
    while (i.hasNext()) {
      Locator aloc = i.next();
      if (aloc.getFragment().equals(fragment)) {
        loc = aloc;
      }
    }
    output.openElement("metadata", true);
    XLink lastedit = null;
    // Output edited metadata
    if (loc != null) {
      lastedit = loadLastEditFragmentFromDB(loc.getFragment(), false);
    }
    if (lastedit != null) {
      output.attribute("editid", String.valueOf(lastedit.getId()));
      output.attribute("modified",
          ISO8601.format(lastedit.getDate().getTime(), ISO8601.DATETIME));
      if (URIs.isExternal(this.uri) && lastedit.getModifiedDate() != null) {
        output.attribute("checked",
            ISO8601.format(lastedit.getModifiedDate().getTime(), ISO8601.DATETIME));
      }
    }
    // Metadata XRefs are resolved, and drafts are never included.
    fragment(fragment, loader, true, false, output);
    if (lastedit != null) {
      Collection<XLink> notes = null;
      try {
        notes = DatabaseQuery.getRepliesByGroupContentRoleDates(
            this.database, lastedit, this.group.getId(),
            new String[]{"Documentation-Note"}, null, null, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to last edit as notes", ex);
      }
      if (notes != null && !notes.isEmpty()) {
        output.openElement("notes");
        for (XLink note : notes) {
          note(note, output);
        }
        output.closeElement();
      }
    } else if (loader != null) {
      String locatorContent = loader.getLocatorContent(fragment);
      if (locatorContent != null) {
        output.writeXML(locatorContent);
      }
    }
    output.closeElement();
  }

  /**
   * Output the fragment details for this URI, fragment and locator as a PSML <code>&lt;locator&gt;</code>.
   *
   * @param loc                     The locator to write.
   * @param fragment                The fragment to write. Usually {@code loc.getFragment()}.
   * @param loader                  Where to retrieve fragment content and modification dates from.
   * @param reversexrefs            If {@code true} resolve reverse XRefs
   * @param output                  Where to write fragment details to
   *
   * @throws IOException    if there is any issue writing to the XML writer
   */
  public void locator(Locator loc, String fragment, FragmentDetailsLoader loader,
      boolean reversexrefs, XMLWriter output) throws IOException {
    output.openElement("locator", true);
    XLink lastedit = null;
    if (loc != null) {
      output.attribute(ID_ATTRIBUTE, String.valueOf(loc.getId()));
      lastedit = loadLastEditFragmentFromDB(loc.getFragment(), false);
    }
    output.attribute("fragment", fragment);
    // Output edited locator
    if (lastedit != null) {
      // An edit in the Original role takes its modified date from the loader and gets no editid.
      if ("Documentation-Original".equals(lastedit.getContentRole())) {
        String modified = loader.getModifiedDate(fragment);
        if (modified != null) {
          output.attribute("modified", modified);
        }
      } else {
        output.attribute("editid", String.valueOf(lastedit.getId()));
        output.attribute("modified", ISO8601
            .format(lastedit.getDate().getTime(), ISO8601.DATETIME));
      }
      String labels = String.join(",", Labels.getLabels( lastedit));
      if (!Strings.isEmpty(labels)) {
        output.element(LABELS_ELEMENT, labels);
      }
      Collection<XLink> notes = null;
      try {
        notes = DatabaseQuery.getRepliesByGroupContentRoleDates(
            this.database, lastedit, this.group.getId(),
            new String[]{"Documentation-Note"}, null, null, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to last edit as notes", ex);
      }
      if (notes != null && !notes.isEmpty()) {
        output.openElement("notes");
        for (XLink note : notes) {
          note(note, output);
        }
        output.closeElement();
      }
    } else if (loader != null) {
      // Output original locator
      String locatorContent = loader.getLocatorContent(fragment);
      String modified = loader.getModifiedDate(fragment);
      if (modified != null) {
        output.attribute("modified", modified);
      }
      if (locatorContent != null) {
        output.writeXML(locatorContent);
      }
    }
    // Reverse XRefs need both a locator and the flag. Edits below are written even without a
    // locator.
    if (loc != null && reversexrefs) {
      try {
        Collection<Long> reverseXRefs = getReverseXRefs(fragment);
        if (reverseXRefs != null && !reverseXRefs.isEmpty()) {
          output.openElement("reversexrefs");
          for (Long reverse : reverseXRefs) {
            XRef xref = new XRef(DatabaseQuery.getXLinkById(this.database, reverse));
            xref.reverseXRefToPSML(output, true);
          }
          output.closeElement();
        }
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to output reverse xrefs for fragment {}", loc.getFragment(), ex);
      }
    }
    locatorEdits(fragment, output);
    output.closeElement();
  }

  /**
   * Output the tracked edits and the reverse diff for a fragment.
   *
   * @param fragment                The fragment to write.
   * @param output                  Where to write fragment details to
   *
   * @throws IOException    if there is any issue writing to the XML writer
   */
  private void locatorEdits(String fragment, XMLWriter output) throws IOException {
    if (track) {
      TrackedFragment tracked = getTrackedSequence(fragment);
      if (tracked != null) {
        output.openElement("edits");
        // Get unique list of edits - so only changed edits are shown
        Set<FragmentTracker.Edit> uniqueEdits = new HashSet<>();
        for (int i = 0; i < tracked.forward.size(); i++) {
          TrackedToken<FragmentTracker.Edit> token = tracked.forward.get(i);
          FragmentTracker.Edit edit = token.getOrigin();
          if (edit != null && (token.getType() == XMLTokenType.TEXT
              || token.getType() == XMLTokenType.ATTRIBUTE)) {
            uniqueEdits.add(edit);
          }
        }
        for (int i = 0; i < tracked.reverse.size(); i++) {
          TrackedToken<FragmentTracker.Edit> token = tracked.reverse.get(i);
          FragmentTracker.Edit edit = token.getOrigin();
          if (edit != null && (token.getType() == XMLTokenType.TEXT
              || token.getType() == XMLTokenType.ATTRIBUTE)) {
            uniqueEdits.add(edit);
          }
        }
        OutputPrinter printer = new XMLOutputPrinter(output);
        uniqueEdits.forEach(e -> e.print(printer));
        printer.flush();
        output.closeElement();
        output.openElement("compare");
        // The labels are those of the previous edit, which is the baseline of the comparison.
        if (tracked.previous != null && tracked.previous.getEdit() != null) {
          String labels = String.join(",", Labels.getLabels(tracked.previous.getEdit()));
          if (!Strings.isEmpty(labels)) {
            output.element(LABELS_ELEMENT, labels);
          }
        }
        output.openElement("diff");
        StringWriter psml = new StringWriter();
        TrackerXMLOutput<FragmentTracker.Edit> resultsOutput = new TrackerXMLOutput<>(psml);
        resultsOutput.setReference(FragmentTracker::toOriginReference);
        resultsOutput.setTextFormat(FragmentTracker::toOriginAttributes);
        // The reverse sequence is marked with DEL, while the forward output in fragment() uses
        // INS.
        resultsOutput.setElement(Operator.DEL);
        try {
          resultsOutput.write(tracked.reverse);
        } catch (DiffException ex) {
          LOGGER.error("Failed to output diffX when tracking reverse document changes for fragment {} in document {}", fragment, uri.getId(), ex);
        }
        // After a DiffException, whatever was written to psml is still output.
        output.writeXML(psml.toString());
        output.closeElement();
        output.closeElement();
      }
    }
  }

  /**
   * @param xlink  the XLink whose author to output.
   * @param output  the XML writer where to output the content.
   *
   * @throws IOException if there is any issue writing to the XML writer
   */
  public static void author(XLink xlink, XMLWriter output) throws IOException {
    output.openElement("author");
    Member member = xlink.getMember();
    if (member != null) {
      output.attribute("id", String.valueOf(member.getId()));
      output.attribute("firstname", member.getFirstName());
      output.attribute("surname", member.getSurname());
      output.element("fullname", MemberRule.getFullName(member));
    } else {
      output.element("fullname", xlink.getAuthorName());
    }
    output.closeElement();
  }

  /**
   * @param note    the note XLink object to convert as PSML.
   * @param output  the XML writer where to output the content.
   *
   * @throws IOException if there is any issue writing to the XML writer
   */
  public static void note(XLink note, XMLWriter output) throws IOException {
    output.openElement("note");
    output.attribute("title", note.getContentTitle());
    output.attribute(ID_ATTRIBUTE, String.valueOf(note.getId()));
    // The edit date is used when there is no modified date.
    output.attribute("modified", ISO8601.format((note.getModifiedDate() == null ? note.getDate() : note.getModifiedDate()).getTime(), ISO8601.DATETIME));
    author(note, output);
    for (Content content : note.getContentsCol()) {
      output.element("content", content.getData());
    }
    String labels = String.join(",", Labels.getLabels(note));
    if (!labels.isEmpty()) {
      output.element(LABELS_ELEMENT, labels);
    }
    output.closeElement();
  }

  /**
   * @param note    the note XLink object to convert as PSML.
   * @param out     the output to write to.
   */
  public static void note(XLink note, OutputPrinter out) {
    out.startObject("note");
    out.field("title", note.getContentTitle());
    out.field(ID_ATTRIBUTE, note.getId().longValue());
    out.field("modified", ISO8601.format((note.getModifiedDate() == null? note.getDate() : note.getModifiedDate()).getTime(), ISO8601.DATETIME));
    if (note.getMember() != null) {
      new UniversalPrinter(out).writeMember(note.getMember(), false, "author", null);
    } else if (note.getAuthorName() != null) {
      out.startObject("author");
      out.field("fullname", note.getAuthorName(), OutputPrinter.FieldOption.XML_ELEMENT);
      out.endObject();
    }
    for (Content content : note.getContentsCol()) {
      out.field("content", content.getData(), OutputPrinter.FieldOption.XML_ELEMENT);
    }
    String[] labels = Labels.getLabels(note);
    if (labels.length > 0) {
      out.field(LABELS_ELEMENT, labels, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    out.endObject();
  }

  /**
   * Convert a version XLink to PSML.
   *
   * @param theversion  the version XLink object to convert as PSML.
   * @param output      the XML writer to write to.
   *
   * @throws IOException if there is any issue writing to the XML writer
   */
  public static void version(XLink theversion, XMLWriter output) throws IOException {
    output.openElement("version");
    output.attribute("id", String.valueOf(theversion.getId()));
    output.attribute("name", theversion.getContentTitle());
    output.attribute("created", ISO8601.format(theversion.getDate().getTime(), ISO8601.DATETIME));
    Collection<XLinkForAttachedXLink> att = theversion.getAttached();
    if (!att.isEmpty()) {
      output.attribute("publicationid",
          att.iterator().next().getAttachedXLink().getContentTitle());
    }
    author(theversion, output);
    for (Content content : theversion.getContentsCol()) {
      String data = content.getData();
      if (data != null && !data.isEmpty()) {
        output.element("description", content.getData());
      }
    }
    String labels = String.join(",", Labels.getLabels( theversion));
    if (!labels.isEmpty()) {
      output.element(LABELS_ELEMENT, labels);
    }
    output.closeElement();
  }

  public @Nullable XLink loadLastEditFragmentFromDB(String fragment, boolean includeAnyDraft) {
    // The cache key joins the fragment and the draft flag, for example "intro-true" and
    // "intro-false", so the two lookups are cached apart.
    String key = fragment + "-" + includeAnyDraft;
    LoadedXLink loaded = fragmentsInTheDB.get(key);
    if (loaded == null) {
      loaded = new LoadedXLink();
      Date limitDate = version != null ? version.getDate() : originalVersion? uri.getDateCreated() : null;
      try {
        loaded.xl = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
            this.database, this.uri, this.group, fragment, true,
            includeAnyDraft, true, draftMemberId, limitDate, limitDate);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load fragment '{}' edits", fragment, ex);
      }
      fragmentsInTheDB.put(key, loaded);
      // Its fine to return the draft if requested, but if not, just set the last edit to not use a draft
      if (includeAnyDraft && (loaded.xl == null || !"Documentation-Draft".equals(loaded.xl.getStatus()))) {
        fragmentsInTheDB.put(fragment + "-false", loaded);
      }
    }
    return loaded.xl;
  }

  private void loadEditIDs() {
    if (fragmentEditIDs == null) {
      try {
        fragmentEditIDs = DatabaseQuery.getEditIDsFragmentsByURIGroup(database,
            uri, group.getName(), originalVersion ? uri.getDateCreated() : null, -1);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load document edits", ex);
      }
    }
  }

  private @Nullable TrackedFragment getTrackedSequence(String fragment) {
    if (fragmentTracking == null) {
      fragmentTracking = new HashMap<>();
    }
    // containsKey is needed because a cached null means the fragment was already found to have no
    // tracked changes. A plain get would trigger the load again.
    if (fragmentTracking.containsKey(fragment)) {
      return fragmentTracking.get(fragment);
    }
    loadEditIDs();
    List<TrackedContent<FragmentTracker.Edit>> history = null;
    FragmentTracker.Edit previousEdit = null;
    if (fragmentEditIDs != null) {
      try {
        List<Long> ids = fragmentEditIDs.get(fragment);
        // A fragment with no recorded edits still goes through the tracker, which may supply a
        // first edit.
        if (ids == null) {
          ids = Collections.emptyList();
        }
        FragmentTracker tracker = new FragmentTracker(uri, fragment, group, database);
        history = tracker.loadEdits(ids, compareId,
                version == null ? -1L : version.getId()).stream().map(FragmentTracker::toTrackedContent).collect(Collectors.toList());
        previousEdit = tracker.getFirstEdit();
        editsTrackedCounter += history.size();
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load document edits", ex);
      }
    }
    // The transaction is committed and restarted for every 1000 edits loaded for tracking.
    // Subtracting 1000 keeps the remainder, so a count of 1250 carries 250 into the next round.
    // With no transaction set, only the counter is reduced.
    if (editsTrackedCounter > 1000) {
      // Commit and restart the transaction after many tracked edits
      if (transaction != null) {
        try {
          transaction.commitAndStart();
        } catch (StartTransactionException | CommitTransactionException e) {
          LOGGER.error("Failed to start/restart transaction", e);
        }
      }
      editsTrackedCounter -= 1000;
    }
    // A tracked sequence is built only when there is a real change to show: more than one edit, a
    // first edit that isn't the empty "<fragment/>", or a previous edit with content. A history
    // holding just "<fragment/>" and no previous edit is cached as null, and the caller falls back
    // to normal output.
    if (history != null && ((!history.isEmpty() && (!"<fragment/>".equals(history.get(0).getContent()) || history.size() > 1)) ||
        (previousEdit != null && !"<fragment/>".equals(previousEdit.getContent())))) {
      OriginTracker<FragmentTracker.Edit> tracker = new OriginTracker<>();
      TrackedFragment tracked = new TrackedFragment();
      try {
        // Prepend the first edit to the history
        if (previousEdit != null) {
          // The previous edit goes at index 0 so that both the reverse and the forward tracking
          // start from it as the baseline.
          history.add(0, FragmentTracker.toTrackedContent(previousEdit));
        }
        tracked.reverse = tracker.trackReverse(history);
        // The original content is tracked only when comparing to the original (compareId 0) or to
        // nothing (-1), and only after setTrackOriginal was called.
        tracked.forward = tracker.track(history, compareId <= 0 && trackOriginal);
        tracked.previous = previousEdit;
        fragmentTracking.put(fragment, tracked);
        return tracked;
      } catch (DiffException ex) {
        LOGGER.error("Failed to track changes for fragment {} in document {}", fragment, uri.getId(), ex);
      }
    }
    // A null is cached after a DiffException too, so a failing fragment is not retracked.
    fragmentTracking.put(fragment, null);
    return null;
  }

  // INNER CLASSES and INTERfACES
  // ============================
  private static final class LoadedXLink {
    private @Nullable XLink xl = null;
  }

  /**
   * This SAX handler copies fragment XML to the writer. When an XRef list is given, it rebuilds
   * xref, blockxref, image and link elements from the database. Markup inside those elements is
   * captured into xrefContent rather than written directly.
   */
  private static final class XRefCreator extends DefaultHandler {
    private final Database database;
    private final Group group;
    private final List<XRef> xrefs;
    private @Nullable String labels;
    private boolean original;
    private final URI sourceURI;
    private final String sourceFragment;
    private final XMLWriter xml;
    private @Nullable XRef xref;
    private @Nullable XMLStringWriter xrefContent = null;

    XRefCreator(Database db, URI uri, String fragment, Group gp,
        List<XRef> xr, boolean orig, @Nullable String labels, XMLWriter output) {
      this.database = db;
      this.group = gp;
      this.xrefs = xr;
      this.sourceURI = uri;
      this.sourceFragment = fragment;
      this.labels = labels;
      this.original = orig;
      this.xml = output;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      // The writer takes the namespace URI first and the prefix second.
      this.xml.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String lname, String qname, Attributes atts) throws SAXException {
      // A null XRef list turns off the rebuilding, and these elements are then copied like any
      // others.
      if (this.xrefs != null && ("xref".equals(lname) || "blockxref".equals(lname)
          || "image".equals(lname) || "link".equals(lname))) {
        this.xref = new XRef(this.sourceURI, this.sourceFragment, atts, lname, false, false);
        this.xref.setAdd(false);
        this.xrefContent = new XMLStringWriter(XML.NamespaceAware.No);
      } else if (this.xrefContent != null) {
        this.xrefContent.openElement(lname, true);
        for (int i = 0; i < atts.getLength(); i++) {
          this.xrefContent.attribute(atts.getLocalName(i), atts.getValue(i));
        }
      } else {
        try {
          this.xml.openElement(Strings.isEmpty(uri) ? null : uri, lname, true);
          for (int i = 0; i < atts.getLength(); i++) {
            this.xml.attribute(Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i), atts.getLocalName(i), atts.getValue(i));
          }
          if (PSMLContentUtils.isFragmentElement(lname)) {
            // Labels go on the first fragment element only, and only if it has no labels attribute
            // of its own. They are cleared afterwards, so later fragment elements never get them.
            if (this.labels != null && !this.labels.isEmpty() && atts.getValue(LABELS_ELEMENT) == null) {
              this.xml.attribute(LABELS_ELEMENT, this.labels);
            }
            this.labels = null;
          }
        } catch (IOException ex) {
          LOGGER.error("Failed to open element {}", lname, ex);
          throw new SAXException("Failed to open element " + lname, ex);
        }
      }
    }

    @Override
    public void endElement(String uri, String lname, String qname) throws SAXException {
      if (this.xref != null && ("xref".equals(lname) || "blockxref".equals(lname)
          || "image".equals(lname) || "link".equals(lname))) {
        if (this.xrefContent != null) {
          this.xref.setContent(this.xrefContent.toString());
        }
        try {
          this.xref.retrieveTargetWithURIID(this.database);
        } catch (FoundationException ex) {
          LOGGER.debug("Failed to resolve XRef/image with {}", ex.getMessage());
        }
        // The match depends on XRef equality. A matched database XRef lends its XLink and is
        // flagged with setAdd(true).
        int index = this.xrefs.indexOf(this.xref);
        if (index >= 0) {
          XRef found = this.xrefs.get(index);
          this.xref.setXLink(found.getXLink());
          found.setAdd(true);
        } else if (this.original) {
          // In original content, a reference with no database match is written without its target.
          this.xref.setTargetUri(null);
        }
        try {
          this.xref.xRefToPSML(this.xml, this.database, true, false);
        } catch (IOException ex) {
          LOGGER.error("Failed to output XRef", ex);
          throw new SAXException("Failed to output XRef", ex);
        }
        // Clearing the capture sends following text and elements back to the main writer.
        this.xrefContent = null;
      } else if (this.xrefContent != null) {
        this.xrefContent.closeElement();
      } else {
        try {
          this.xml.closeElement();
        } catch (IOException ex) {
          LOGGER.error("Failed to close element {}", lname, ex);
          throw new SAXException("Failed to close element " + lname, ex);
        }
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.xrefContent != null) {
        this.xrefContent.writeText(ch, start, length);
      } else {
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          LOGGER.error("Failed to write text", ex);
          throw new SAXException("Failed to write text", ex);
        }
      }
    }
  }

  /**
   * Utility for getting fragment contents.
   */
  public interface FragmentDetailsLoader {

    /**
     * @param fragment The ID of the fragment
     * @return The content of a fragment as a preformed string.
     */
    String getFragmentContent(String fragment);

    /**
     * @param fragment The ID of the fragment
     * @return The content of a locator as a preformed string.
     */
    String getLocatorContent(String fragment);

    /**
     * @param fragment The ID of the fragment
     * @return The labels for a fragment as a comma-delimited list.
     */
    String getLabels(String fragment);

    /**
     * @param fragment The ID of the fragment
     * @return The modication date of fragment as a preformed string.
     */
    String getModifiedDate(String fragment);

    /**
     * @return The last modification date of the structure as a preformatted string.
     */
    String getStructureModifiedDate();

    /**
     * @return All the unique fragment keys
     */
    Collection<String> getFragments();

  }

  /**
   * Holds the forward (INS) and reverse (DEL) tracked sequences and the edit used as their
   * baseline.
   */
  private static class TrackedFragment {

    private TrackedSequence<FragmentTracker.Edit> forward;

    private TrackedSequence<FragmentTracker.Edit> reverse;

    private FragmentTracker.Edit previous;

  }

}
