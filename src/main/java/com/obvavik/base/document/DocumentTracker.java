/*
 * Renders one URI for one group as tracked PSML and writes it to the XMLWriter passed to track.
 * track fetches the URI's content internally and configures a PSMLContentBuilder from the
 * constructor flag and the limit ids. It then either parses the fetched content directly or, when
 * the database holds a structure XLink, parses that structure with a handler that also has the
 * fetcher. Output is buffered in a string writer and copied out only after parsing succeeds.
 * setLimitIds must be called before track to take effect.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentTracker {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentTracker.class);

  private final Database db;

  private final Transaction tr;

  private final URI uri;

  private final Group group;

  private boolean trackOriginal = false;

  /**
   * Passed to the builder unchanged; -1 unless setLimitIds sets it.
   */
  private long compareId = -1;

  /**
   * -1 selects no version, 0 the original version, and a positive value the id of the XLink whose
   * version is tracked.
   */
  private long versionId = -1;

  public DocumentTracker(final URI u, final Group g, final Database db, final Transaction tr, final boolean original) {
    this.uri = u;
    this.group = g;
    this.db = db;
    this.tr = tr;
    this.trackOriginal = original;
  }

  public void setLimitIds(long compareid, long versionid) {
    this.compareId = compareid;
    this.versionId = versionid;
  }

  public void track(XMLWriter output) throws QueryFailedException, URIException, IOException {

    // Fetches first and stops with the status and message on anything but SUCCESS, before any
    // builder or database work.
    URIFetcher fetcher = new InternalURIFetcher(this.uri, null);
    if (fetcher.getStatus() != URIFetcherStatus.SUCCESS)
      throw new URIException("URIFetcher Status: "+fetcher.getStatus()+" Message: "+fetcher.getStatusMessage());

    PSMLContentBuilder builder = new PSMLContentBuilder(this.uri, this.group, this.db);
    builder.setTransaction(tr);
    builder.setTrack(true);
    builder.setCompareId(this.compareId);
    if (this.trackOriginal) {
      builder.setTrackOriginal();
    }
    if (this.versionId == 0) {
      builder.setOriginalVersion();
    } else if (this.versionId > 0) {
      builder.setVersion(DatabaseQuery.getXLinkById(this.db, this.versionId));
    }

    XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.Yes);

    try {

      // With versionId 0 the URI's creation date is passed as the date limit; for any other id the
      // date is null and the id alone is passed.
      XLink structure = DatabaseQuery.getXLinkURIStructure(this.db, this.uri, this.group, this.versionId == 0 ? this.uri.getDateCreated() : null, this.versionId, false);

      // There is no structure
      if (structure == null) {

        try {

          XMLHelpers.parse(fetcher.getContent(), new PSMLContentHandler(builder, psml));
        } catch (FoundationException | IOException ex) {
          LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
          throw new URIException(ex);
        }

      // There is a structure defined
      } else {

        // Only the first content of the structure XLink is read, encoded as UTF-8 bytes for the
        // parser.
        String structureContent = ((Content) structure.getContents().next()).getData();

        PSMLStructureHandler handler = new PSMLStructureHandler(builder, psml, fetcher);
        try {
          // Only FoundationException is wrapped here; an IOException leaves track as is.
          XMLHelpers.parse(new ByteArrayInputStream(structureContent.getBytes(StandardCharsets.UTF_8)), handler);
        } catch (FoundationException ex) {
          LOGGER.error("Failed to parse structure XML: {}", ex.getMessage(), ex);
          throw new URIException(ex);
        }

      }

    } finally {

      // close fetcher
      fetcher.close();
    }

    // Reached only after parsing succeeded and the fetcher was closed, so output receives either a
    // complete document or nothing.
    output.writeXML(psml.toString());
  }

}
