package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This will build a PSML document for a URI from the database, either as entire document, or individual fragments.
*
* It is a single use object: the fetcher is closed once the content has been built.
*
*/
public final class PSMLContentResolver {

  /**
   * logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLContentResolver.class);

  private URIFetcher uriFetch;
  private final Database db;
  private final URI uri;
  private final String groupName;
  private Long releaseId;
  private String fragment = null;
  private boolean fragmentinfo = false;
  private boolean reversexrefs = true;
  private Long draftMemberId = null;

  /**
   * Creates a resolver for the given URI within the given group.
   * @param d the database
   * @param u the document uri
   * @param gn the group
   */
  public PSMLContentResolver (Database d, URI u, String gn) {
    this.db = d;
    this.uri = u;
    this.groupName = gn;
  }

  PSMLContentResolver (Database d, URI u, URIFetcher uf, String gn) {
    this.db = d;
    this.uri = u;
    this.uriFetch = uf;
    this.groupName = gn;
  }

  /**
   * Set the release ID
   * @param releaseid the release Id to use, to retrieve fragment information. If 0, retrieves the original version
   */
  public void setReleaseId (Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * Defines which fragment is to be retrieved.
   * @param frag if specified, this is the fragment to retrieve. If null, entire document
   * @param memberid if specified, only matters when frag is not null.  If specified it will check to see if the draft in that member area is more recent
   * @param fraginfo iff true and fragment tag is generated, will add in extra information about the edit fragment
   * @param reversexrefs iff true and frag is specified, will get the incoming crossreferences
   */
  public void setFragment (String frag, Long memberid, boolean fraginfo, boolean reversexrefs) {
    this.fragment = frag;
    this.draftMemberId = memberid;
    this.fragmentinfo = fraginfo;
    this.reversexrefs = reversexrefs;
  }

  /**
   * Forms the content stream
   * @return the stream to use
   * @throws URIException any failure
   */
  public InputStream getContent() throws URIException {
    try {
      if (this.uriFetch == null) {
        if (URIs.isExternal(uri)) {
          this.uriFetch = new ExternalURIFetcher(URIRule.getURIString(uri), null);
        } else {
          this.uriFetch = new InternalURIFetcher(uri, null);
        }
        if (this.uriFetch.getStatus() != URIFetcherStatus.SUCCESS)
          throw new URIException("URIFetcher Status: " + this.uriFetch.getStatus() + " Message: " + this.uriFetch.getStatusMessage());
      }

      com.obvavik.db.model.Group mgrp = this.groupName == null ? null : DatabaseQuery.getGroupByName(db, this.groupName);
      if (mgrp == null && !URIs.isExternal(uri)) throw new DatabaseException("Group name="+this.groupName+" does not exist");

      PSMLContentBuilder builder = new PSMLContentBuilder(uri, mgrp, db);
      XLink release = null;
      if (this.releaseId != null && this.releaseId.longValue() == 0L) {
        builder.setOriginalVersion();
      } else if (this.releaseId != null) {
        // otherwise use the given release version
        release = DatabaseQuery.getXLinkById(db, this.releaseId);
        builder.setVersion(release);
      }
      if (draftMemberId != null)
        builder.setDraftMemberId(this.draftMemberId);

      XMLWriter psml = new XMLStringWriter(XML.NamespaceAware.Yes);

      try {

        if ("default".equals(this.fragment)) {

          MetadataFragmentLoader loader = new MetadataFragmentLoader();

          if (fragmentinfo) {
            builder.metadata(psml, loader);

          } else {
            builder.fragment(this.fragment, loader, true, false, psml);
          }

        } else if (this.fragment != null) {
          // return document that has requested fragment

          PSMLContentBuilder.FragmentDetailsLoader loader;
          if ("application/vnd.obvavik.psml+xml".equals(uri.getType())) {
            loader = new FragmentLoader(this.uriFetch);
          } else {
            loader = new MetadataFragmentLoader();
          }

          Iterator<Locator> locs = uri.getLocators(Predicates.predicateLocatorFragment(db, this.fragment));
          Locator loc = locs.hasNext() ? locs.next() : null;

          // Write the fragment metadata
          if (fragmentinfo) {

            psml.openElement("document-fragment");
            if (draftMemberId != null) {
              XLink edit = builder.loadLastEditFragmentFromDB(fragment, false);
              if (edit != null && "Documentation-Draft".equals(edit.getStatus()))
                psml.attribute("draft", "true");
            }

            builder.locator(loc, this.fragment, loader, this.reversexrefs, psml);
          }

          if (builder.fragment(this.fragment, loader, true, false, psml)
                  && (loc == null || this.fragment.equals(loc.getFragment()))) {
            if (fragmentinfo)
              psml.closeElement();
          } else {
            // Then fragment was not found
            psml = new XMLStringWriter(XML.NamespaceAware.Yes);
            if (fragmentinfo)
              psml.emptyElement("document-fragment");
            // Writes nothing if not required
          }
        } else {
          // whole document

          if ("application/vnd.obvavik.psml+xml".equals(this.uri.getType())) {
            // Find the structure xlink for the release date. If none, then parse the original file.

            XLink structure = DatabaseQuery.getXLinkURIStructure(db, this.uri, mgrp, release != null ? release.getDate() : this.releaseId != null ? this.uri.getDateCreated() : null);
            if (structure == null) {
              if (this.uriFetch.getFile() == null) LOGGER.warn("Structure xlink not found for URI ID: " + this.uri.getId());
              parsePSML(builder, psml);
            } else {
              parseStructure(builder, psml, structure.getContents().next().getData());
            }

          } else {

            // it is not PSML type, so treat it like a skeleton document
            MetadataFragmentLoader loader = new MetadataFragmentLoader();

            builder.document(null, psml);
            builder.documentInfo(psml);
            builder.fragmentInfo(psml, loader);
            builder.metadata(psml, loader);

            Collection<Locator> locs = this.uri.getLocatorsCol();
            if (!locs.isEmpty() && (locs.size() != 1 || !"default".equals(locs.iterator().next().getFragment()))) {
              psml.openElement("fragments");

              // Note: the default fragment is not incorporated
              for (Locator loc : locs) {
                String frag = loc.getFragment();
                if (!"default".equals(frag))
                  builder.fragment(loc.getFragment(), loader, true, true, psml);
              }

              psml.closeElement();
            }
            psml.closeElement();
          }
        }
      } finally {
        this.uriFetch.close();
      }
      return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));

    } catch (DatabaseException | IOException ex) {
      throw new URIException(ex);
    }
  }

  /**
   * Get fragments directly from original file
   * @throws IOException any i/o failure
   * @throws URIException Any failure that may occur
   */
  private void parsePSML(PSMLContentBuilder builder, XMLWriter psml) throws IOException, URIException {
    try {
      XMLHelpers.parse(this.uriFetch.getContent(), new PSMLContentHandler(builder, psml));
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse original XML for URIID {}: {}", this.uri.getId(), ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  /**
   * Retrieve specific details from the XLink structure
   *
   */
  private void parseStructure(PSMLContentBuilder builder, XMLWriter psml, String structure) throws URIException {
    PSMLStructureHandler handler = new PSMLStructureHandler(builder, psml, this.uriFetch);
    try {
      XMLHelpers.parse(new ByteArrayInputStream(structure.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse structure XML: {}", ex.getMessage(), ex);
      throw new URIException(ex);
    }
  }

  private static class FragmentLoader implements PSMLContentBuilder.FragmentDetailsLoader {

    private final PSMLFragmentLoader loader = new PSMLFragmentLoader();
    private final URIFetcher fetcher;
    private boolean loaded = false;

    FragmentLoader(URIFetcher uriFetcher) {
      this.fetcher = uriFetcher;
    }

    /**
     * Ensures the content has been loaded
     */
    private void ensureLoaded() {
      if (!this.loaded) {
        try {
          XMLHelpers.parse(this.fetcher.getContent(), this.loader);
        } catch (FoundationException ex) {
          LOGGER.error("Failed to parse original XML: {}", ex.getMessage(), ex);
        } catch (IOException ex) {
          LOGGER.error("Failed to read original XML: {}", ex.getMessage(), ex);
        }
        this.loaded = true;
      }
    }

    @Override
    public String getFragmentContent(String fragmentID) {
      ensureLoaded();
      return this.loader.getFragmentContent(fragmentID);
    }

    @Override
    public String getLocatorContent(String fragmentID) {
      ensureLoaded();
      return this.loader.getLocatorContent(fragmentID);
    }

    @Override
    public String getLabels(String fragmentID) {
      ensureLoaded();
      return this.loader.getLabels(fragmentID);
    }

    @Override
    public String getModifiedDate(String fragmentID) {
      ensureLoaded();
      return this.loader.getModifiedDate(fragmentID);
    }

    @Override
    public String getStructureModifiedDate() {
      ensureLoaded();
      return this.loader.getStructureModifiedDate();
    }

    @Override
    public Collection<String> getFragments() {
      ensureLoaded();
      return this.loader.getFragments();
    }
  }
}
