package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.base.publication.ContentAdjustor;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.ExternalURIFetcher;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.URIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Resolves the contents of a document based on ID, Release ID, groups, transclusions etc.
 *
 * Group has to be calculated based on several conditions:
 *
 * <ul>
 * <li>If it is a local file, then the default group must be calculated.
 * <li>If it is a local file and the default group is being requested, then locate the actual default group again.
 * <li>If it is a remote file, then use the public group (and check for an xref).
 * <li>if an external file and a group was passed, then check for remote xref to the external file.
 * </ul>
 *
 */
public class DocumentContentResolver {

  // class variables
  // -----------------------------------------------------------------------------------------

  /**
   * <p>
   * The logger.
   * </p>
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(DocumentContentResolver.class);

  /**
   * The PSML MIME type.
   */
  public static final String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  /**
   * These markers drive plain-text edits of serialized PSML in modifyVersion and modifyStatus.
   * They must match the serialized form exactly, quotes included.
   */
  private static final String CURRENT_VERSION = "version=\"current\"";

  private static final String DATE_START = "date=\"";

  private static final String MODIFIED_START = "modified=\"";

  private static final String DISPLAYTITLE_START = "<displaytitle>";

  private static final String VERSIONS_START = "<versions>";

  private static final String VERSIONS_END = "</versions>";

  // instance variables
  // -----------------------------------------------------------------------------------------

  /**
   * <p>
   * The id of the URI to resolve.
   * </p>
   */
  private final Long _uriid;

  /**
   * <p>
   * The name of the group.
   * </p>
   */
  private String _groupName;

  /**
   * <p>
   * The id of the group.
   * </p>
   */
  private @Nullable Long groupid;

  /**
   * <p>
   * The release value.
   * </p>
   */
  private @Nullable Long releaseId;

  /**
   * <p>
   * The release version.
   * </p>
   */
  private @Nullable String releaseVersion;

  /**
   * <p>
   * The comparison document id.
   * </p>
   */
  private Long compareURIId;

  /**
   * <p>
   * The name of the group for the comparison document.
   * </p>
   */
  private String compareGroupName;

  /**
   * <p>
   * The comparison value.
   * </p>
   */
  private @Nullable Long compareId;

  /**
   * <p>
   * The comparison version.
   * </p>
   */
  private @Nullable String compareVersion;

  /**
   * The type of diff to run with PSMLCompareHandler.
   */
  private PSMLCompareHandler.DiffType runCompareDiffX = PSMLCompareHandler.DiffType.NONE;

  /**
   * <p>
   * If present, adjust the content based on this publication.
   * </p>
   */
  private @Nullable Publication publication = null;

  /**
   * <p>
   * The drafts member id.
   * </p>
   */
  private @Nullable Long draftMemberId = null;

  /**
   * <p>
   * The position of the requested fragment in the TOC of the publication.
   * </p>
   */
  private int position = 0;

  /**
   * <p>
   * The publication while compare is running.
   * </p>
   */
  private @Nullable Publication comparePublication = null;

  /**
   * <p>
   * The position while compare is running.
   */
  private int comparePosition = 0;

  /**
   * <p>
   * If true, always reload a publication to generate a new TOC number.
   * </p>
   */
  private boolean reloadPublication = false;

  /**
   * <p>
   * If not null, only return this fragment in the PSML content.
   * </p>
   */
  private @Nullable String fragment = null;

  /**
   * <p>
   * The metadata object.
   * </p>
   */
  private @Nullable DocumentMetadata metadata;

  /**
   * <p>
   * The URI fetcher
   * </p>
   */
  private @Nullable URIFetcher fetcher;

  /**
   * Whether the fetcher status has already been checked and its metadata applied.
   */
  private boolean fetcherPrimed = false;

  /**
   * Details about the logged in user, used for transclusions and content adjustment.
   */
  private @Nullable UserDetails userDetails = null;

  /**
   * If evaluated, whether it has transclusions.
   */
  private @Nullable Boolean hasTransclusions = null;

  /**
   * If true, will not strip away fragment info during resolution.
   */
  private boolean fragmentinfo = false;

  /**
   * If set to true, add the reverse XRefs.
   */
  private boolean reversexrefs = true;

  /**
   * If it is true, return PSML always.
   */
  private boolean psmlformat = false;


  // Cache the parsed output of various versions if PSML
  private Cache xmlCache;

  // Public class methods.
  // -----------------------------------------------------------------------------------------

  /**
   * Clear the XML document cache.
   */
  public static void clearCacheAllDocuments() {
    CacheManager manager = CacheManager.getInstance();

    LOGGER.debug("Clear XMLDocument Cache ALL");
    // Removes the entries for every document, group and release at once.
    manager.getCache("xml-documents").removeAll();
  }

  // Constructors.
  // -----------------------------------------------------------------------------------------

  /**
   * <p>
   * Create a new document resolver.
   * </p>
   *
   * @param uid the Id of the URI to resolve.
   * @param groupname the name of the group.
   */
  public DocumentContentResolver(Long uid, String groupname) {
    this._uriid = uid;
    this._groupName = groupname;
    // The compare document defaults to the document itself, in the same group.
    this.compareURIId = uid;
    this.compareGroupName = groupname;
    // Get Cache
    CacheManager manager = CacheManager.getInstance();
    this.xmlCache = manager.getCache("xml-documents");
  }

  /**
   * <p>
   * Create a new document resolver.
   * </p>
   *
   * @param uid the Id of the URI to resolve.
   * @param groupname the name of the group.
   * @param groupid the Id of the group.
   */
  public DocumentContentResolver(Long uid, String groupname, Long groupid) {
    this._uriid = uid;
    this._groupName = groupname;
    this.groupid = groupid;
    this.compareURIId = uid;
    this.compareGroupName = groupname;
    // Get Cache
    CacheManager manager = CacheManager.getInstance();
    this.xmlCache = manager.getCache("xml-documents");
  }

  // Public methods.
  // ----------------------------------------------------------------------------------------

  /**
   * Clear the cached content of the Document
   *
   * @param db the reference to the database
   *
   * @throws URIException if the clearing cache for the document fails
   */
  public final void clearCacheDocument(Database db) throws URIException {

    // groupid to use in the Key for the Cache
    URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, this._uriid);
      Group group = loadGroup(db, uri);
      // The group is resolved the same way as in getContent, so the key built here matches the key
      // the content was cached under.
      this.groupid = group.getId();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    // If the release is not found, but the version is, then
    // find the actual release id
    if (this.releaseId == null && this.releaseVersion != null) {
      try {
        // A version is turned into a release id for the same reason: it keeps the key in line with
        // getContent.
        this.releaseId = XLinkRule.getValidRelease(db, uri, null, this.releaseVersion, this.publication);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version " + this.releaseVersion, ex);
      }
    }

    //Generate Key to use in the Cache
    String key = getCacheKey();

    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.xmlCache.remove(key);
  }

  /**
   * Clear cached Document given a release id
   *
   * @param releaseId the number of the release
   */
  public final void clearCacheDocument(@Nullable Long releaseId) {

    // groupid to use in the Key for the Cache
    if (this.groupid == null) throw new IllegalStateException("groupid must be set");

    // Assign release id
    this.releaseId = releaseId;

    //Generate Key to use in the Cache
    String key = getCacheKey();

    // releaseId was overwritten above, so later calls on this resolver use it too.
    LOGGER.debug("Clear XMLDocument Cache with key={}", key);
    this.xmlCache.remove(key);
  }

  /**
   * <p>
   * If set, draft content in the specified member id is loaded in place of the main content.
   * </p>
   *
   * @param id the member id
   */
  public final void includeDraftContent(Long id) {
    this.draftMemberId = id;
  }

  /**
   * <p>
   * Set a publication for resolving the final output.
   * </p>
   *
   * @param pub the publication
   * @param pos the position in the publication
   * @param reload if true, reload the publication to get a new TOC number
   */
  public final void setPublication(Publication pub, int pos, boolean reload) {
    this.publication = pub;
    this.position = pos;
    this.reloadPublication = reload;
  }

  /**
   * <p>
   * Set a publication for resolving the compared output.
   * </p>
   *
   * @param pub the publication
   * @param pos the position in the publication
   */
  public final void setComparePublication(Publication pub, int pos) {
    this.comparePublication = pub;
    this.comparePosition = pos;
  }

  /**
   * <p>
   * Only return a fragment in the PSML body.
   * </p>
   *
   * @param frag the fragment
   */
  public final void setFragment(String frag) {
    this.fragment = frag;
  }

  /**
   * <p>
   * Set the version to retrieve.
   * </p>
   *
   * @param releaseid The id of release
   */
  public final void setReleaseId(Long releaseid) {
    this.releaseId = releaseid;
  }

  /**
   * <p>
   * Set the version to retrieve.
   * </p>
   *
   * @param version The version
   */
  public final void setReleaseVersion(String version) {
    this.releaseVersion = version;
  }

  /**
   * <p>
   * Set the version to compare with.
   * </p>
   *
   * @param compareid The id of the compare release
   * @param runDiffX Generate DIFF-X
   */
  public final void setCompareId(Long compareid, PSMLCompareHandler.DiffType runDiffX) {
    this.compareId = compareid;
    this.runCompareDiffX = runDiffX;
  }

  /**
   * <p>
   * Set the version to compare with.
   * </p>
   *
   * @param version The version
   */
  public final void setCompareVersion(String version) {
    this.compareVersion = version;
  }

  /**
   * <p>
   * Set a separate document to compare with.
   * </p>
   *
   * @param uriid The urid of the document to compare with
   * @param groupname The name of the group to compare with
   */
  public final void setCompareDocument(Long uriid, String groupname) {
    this.compareURIId = uriid;
    this.compareGroupName = groupname;
  }

  /**
   * <p>
   * Transclude data from the logged in user.
   * </p>
   *
   * @param userdetails The User Details object for the logged in user
   */
  public final void setTransclude(UserDetails userdetails) {
    this.userDetails = userdetails;
  }

  /**
   * <p>
   * Keep fragment info when a fragment is returned.
   * </p>
   *
   * @param fragmentInfo whether to retain fragments info
   */
  public final void setFragmentInfo(boolean fragmentInfo) {
    this.fragmentinfo = fragmentInfo;
  }

  /**
   * <p>
   * Get the reverse XRefs for the content.
   * </p>
   *
   * @param xrefs whether to add reverse xrefs
   */
  public final void setReverseXRefs(boolean xrefs) {
    this.reversexrefs = xrefs;
  }

  /**
   * <p>
   * If true, make a PSML format result.
   * </p>
   *
   * @param psmlformat whether PSML is output, regardless of the Mime Type of the document.
   */
  public final void setPSMLFormat(boolean psmlformat) {
    this.psmlformat = psmlformat;
  }

  /**
   * Supply a fetcher to get content. If not set, one will be found for this URI
   *
   * @param fetcher The fetcher handling content
   */
  public void setFetcher(URIFetcher fetcher) {
    this.fetcher = fetcher;
  }

  /**
   * <p>
   * Load the content of the Document.
   * </p>
   *
   * @param db the reference to the database
   *
   * @return the input stream for the content
   *
   * @throws URIException Error from anything in URI resolution.
   */
  public final InputStream getContent(Database db) throws URIException {

    // Reset at the start so that hasTransclusions() answers false when the transclusion step is
    // skipped, such as for non-PSML or compared content.
    this.hasTransclusions = Boolean.FALSE;
    // Loading metadata also loads the fetcher when the MIME type is unknown or unverified
    URI uri = loadMetadata(db);
    URI compareuri;
    Group group;
    try {
      // The same URI object is reused when the compare document is the document itself, which is
      // the default set by the constructors.
      compareuri = uri.getId().equals(this.compareURIId) ? uri : DatabaseQuery.getURIById(db, this.compareURIId);
      group = loadGroup(db, uri);
      this.groupid = group.getId();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }

    if (compareuri == null) throw new URIParamException("Not a valid compare uriid " + this.compareURIId);
    // Without a separate compare publication, the compared version is adjusted with the main
    // publication.
    if (this.comparePublication == null) this.comparePublication = this.publication;

    // for releaseid/version the release ID must currently be valid for this URI
    // release=id takes precedence over version
    if (this.releaseId != null) {
      try {
        // A release id of 0 skips the check that the release belongs to this URI.
        if (this.releaseId != 0) {
          XLink xl = DatabaseQuery.getXLinkById(db, this.releaseId);
          if (xl == null) throw new URIParamException("Not a valid version id " + this.releaseId);

          URI u = URIRule.getURIByXLink(xl);
          // The release must link to this same URI, except for an upload whose content title is
          // "File Upload".
          if (u == null || !u.equals(uri)) {
            // Allow if the xlink is an upload (i.e. no URI exists but the title is 'File Upload')
            if (!"File Upload".equals(xl.getContentTitle()))
              throw new URIParamException(
                  "The uriid " + this._uriid + " is not related to version id " + this.releaseId);
          }
        }
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version or version id " + this.releaseId, ex);
      }
    } else if (this.releaseVersion != null) {
      // If the release is not found, but the version is,
      // then find the actual release id
      try {
        this.releaseId = XLinkRule.getValidRelease(db, uri, null, this.releaseVersion, this.publication);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version " + this.releaseVersion, ex);
      }
    }
    // A compareId of -1 stands for the current version. It is set when compareVersion is
    // "current", and it is passed on as no release when the older content is loaded.
    if (this.compareId != null && this.compareId != -1) {
      try {
        if (this.compareId != 0) {
          XLink xl = DatabaseQuery.getXLinkById(db, this.compareId);
          if (xl == null) throw new URIParamException("Not a valid compare id " + this.compareId);

          URI u = URIRule.getURIByXLink(xl);
          if (u == null || !u.equals(compareuri)) {
            // Allow if the xlink is an upload (i.e. no URI exists but the title is 'File Upload')
            if (!"File Upload".equals(xl.getContentTitle())) {
              throw new URIParamException(
                  "The compare uriid " + this.compareURIId + " is not related to compare id " + this.compareId);
            }
          }
        }
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find compare or compare id " + this.compareId, ex);
      }
    } else if ("current".equals(this.compareVersion)) {
      this.compareId = -1L;
    } else if (this.compareVersion != null) {
      try {
        this.compareId = XLinkRule.getValidRelease(db, compareuri, null, this.compareVersion, this.comparePublication);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find compare version " + this.compareVersion, ex);
      }
    }

    String mime_type = this.metadata.getMimeType();
    // psmlformat forces the PSML path whatever the stored MIME type is.
    boolean psml = PSML_MEDIA_TYPE.equals(mime_type) || this.psmlformat;
    if (psml) {
      InputStream is = null;
      String cache_key = getCacheKey();
      // Does this need to be cached
      boolean cache_format = false;
      try {
        // Only whole, uncompared PSML is cached, and a release only when getValidRelease accepts
        // it (does not return -1).
        cache_format = isCacheFormat(mime_type) && this.compareId == null && (this.releaseId == null
            || XLinkRule.getValidRelease(db, uri, this.releaseId, null, this.publication) != -1);
      } catch (QueryFailedException ex) {
        throw new URIException("Failed to find version id " + this.releaseId, ex);
      }

      if (cache_format) {
        // May be reading from the cache so lock it
        this.xmlCache.acquireWriteLockOnKey(cache_key);
      }
      try {
        // Attempt to read from the cache if possible
        XMLDocument doc = null;
        if (cache_format) doc = getCachedContent(cache_key);

        // Read from the document
        Date last_mod_date = uri.getLastModified();
        // Content is rebuilt when nothing is cached, when comparing, or when the current version's
        // URI date differs from the cached date. A cached release is never checked against a date.
        if (doc == null || this.compareId != null || (this.releaseId == null && last_mod_date != null
            && !last_mod_date.equals(doc.lastModified))) {
          // The URI's own last-modified date takes precedence. The fetcher's date is used only
          // when the URI has none.
          loadFetcher(db, uri);
          // Fix the last mod date
          if (last_mod_date != null)
            this.metadata.setLastModified(last_mod_date);
          else
            this.metadata.setLastModified(new Date(this.fetcher.getLastModified()));
          this.metadata.setSize(this.fetcher.getContentLength());

          // Do comparison if compareId is set
          if (this.compareId != null) {
            is = comparePSMLContent(db, uri, group, compareuri);
          } else {
            LOGGER.debug("Resolving PSML content for uriid={}, fragment={}, releaseId={}", this._uriid, this.fragment,
                this.releaseId);
            PSMLContentResolver resolver = new PSMLContentResolver(db, uri, this.fetcher, this._groupName);
            resolver.setFragment(this.fragment, this.draftMemberId, this.fragmentinfo, this.reversexrefs);
            resolver.setReleaseId(this.releaseId);
            is = resolver.getContent();
          }
          // if no fragment is being used, then cache the content
          if (cache_format) {
            try {
              try {
                // The stream is read fully and closed here. The caller gets a fresh stream over
                // the cached bytes below.
                doc = new XMLDocument(last_mod_date, IOUtils.toByteArray(is));
              } finally {
                is.close();
              }
              putCachedContent(getCacheKey(), doc);

              // update all the older version caches
              if (psml && this.releaseId == null && last_mod_date != null) {
                // Release entries are derived from the freshly resolved current content by
                // rewriting its version markers, not by resolving each release separately.
                Iterator<XLink> xli =
                    DatabaseQuery.getReleaseXLinksByDateAllGroups(db, uri, last_mod_date).iterator();
                while (xli.hasNext()) {
                  // A release whose groups do not include the requested group name is skipped, so
                  // that group's cache gets no entry for it.
                  XLink xl = xli.next();

                  //check if this release is in the groups for the current user
                  if (!Groups.getGroupNames(XLinkRule.getGroups(xl)).contains(this._groupName))
                    continue;

                  // The same doc is used for every release, so once modifyVersion gives null,
                  // every later release would too, and the loop stops.
                  String content = modifyVersion(doc.xmlContent, xl);

                  //if null, assume there isn't currentversion available, so break
                  if (content == null)
                    break;

                  // Each derived entry goes under its release key, for example "5-42-7", stamped
                  // with the current version's date.
                  putCachedContent(getCacheKey(xl.getId()), new XMLDocument(last_mod_date,
                      content.getBytes(StandardCharsets.UTF_8)));
                }
              }
            } catch (DatabaseException | IOException ex) {
              throw new URIException(ex);
            }
            is = new ByteArrayInputStream(doc.xmlContent);
          }
        } else {
          // Create an input stream and normal last mod
          is = new ByteArrayInputStream(doc.xmlContent);
          this.metadata.setLastModified(last_mod_date);
          this.metadata.setSize(doc.xmlContent.length);
        }
      } finally {
        if (cache_format) {
          // Release the cache lock
          this.xmlCache.releaseWriteLockOnKey(cache_key);
        }
      }

      String outs = null;
      // If userDetails has been set, we try to resolve transclusion properties
      if (this.userDetails != null && this.compareId == null) {
        PSMLTransclusionResolver tresolver = new PSMLTransclusionResolver();
        if (tresolver != null) {

          try {
            outs = IOUtils.toString(is, StandardCharsets.UTF_8);
          } catch (IOException ex) {
            LOGGER.error("Failed to read content when loading transclusions for {}", uri.getPath(), ex);
          }

          this.hasTransclusions = tresolver.hasTransclusions(outs);
          if (outs != null && this.hasTransclusions) {
            try {
              StringWriter tout = new StringWriter();
              tresolver.resolveTransclusions(new StringReader(outs), tout, db, this.userDetails, this.releaseVersion,
                  this.publication);
              outs = tout.toString();
            } catch (IOException ex) {
              if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Failed to load transclusions for {}", uri.getPath(), ex);
              }
            }
          }

        }
      }

      // Adjust content
      if (this.publication != null && this.position != -1 && this.compareId == null) {
        // transclude is true only when the transclusion step above has already read the content
        // into outs.
        boolean transclude = outs != null;
        try {
          if (outs == null)
            outs = IOUtils.toString(is, StandardCharsets.UTF_8);
          is = adjustContent(db, this.publication, this.position, uri, group, outs, transclude, this.releaseVersion,
              this.reloadPublication, this.fragment, false, this.userDetails);
          // Clearing outs makes the adjusted stream the result. If adjustContent throws, outs
          // still holds the unadjusted text, and that is returned.
          outs = null;
        } catch (Exception ex) {
          if (LOGGER.isErrorEnabled()) {
            LOGGER.error("Failed to adjust content for {}", uri.getPath(), ex);
          }
        }
      }

      // Return results
      if (outs != null) {
        return new ByteArrayInputStream(outs.getBytes(StandardCharsets.UTF_8));
      } else {
        return is;
      }
    } else {
      // Non-PSML content is streamed straight from the fetcher and is never cached or adjusted.
      loadFetcher(db, uri);
      this.metadata.setLastModified(new Date(this.fetcher.getLastModified()));
      this.metadata.setSize(this.fetcher.getContentLength());

      try {
        return this.fetcher.getContent();
      } catch (IOException ex) {
        throw new URIException(ex);
      }
    }
  }

  /**
   * <p>
   * Get the last status from the fetcher.
   * </p>
   *
   * @return the URIFetcher status
   */
  public final @Nullable URIFetcherStatus getStatus() {
    return this.fetcher == null ? null : this.fetcher.getStatus();
  }

  /**
   * Load group for the URI.
   *
   * @param db The database reference handling the checks
   * @param uri The URIID
   *
   * @return A discovered group.
   *
   * @throws QueryFailedException If the query failed to run
   * @throws URIException If the URI can not be found
   */
  private Group loadGroup(Database db, URI uri) throws QueryFailedException, URIException {

    Group group = null;

    // If it's an external URI, don't specify the group unless it's the public group, to allow xrefs
    if (URIs.isExternal(uri)) {
      if (this._groupName != null) group = DatabaseQuery.getGroupByName(db, this._groupName);
      // An external URI keeps the requested group only when it has xrefs to the URI relative to
      // the public group. Otherwise, or when no group name was given, the public group is used and
      // _groupName is rewritten. The rewritten name is what content resolution later receives.
      Group pgroup = DatabaseQuery.getGroupByName(db, "public");

      // Check for xrefs
      if (this._groupName == null || DatabaseQuery.getNumberXRefsByURIGroup(db, uri.getId(), group, pgroup) == 0) {
        this._groupName = "public";
        return pgroup;
      }
    } else {
      // For an internal URI, a requested group that is not the default is replaced by the URI's
      // default group, and _groupName is updated to match.
      if (URIRule.isDefaultGroup(uri, this._groupName)) {
        group = DatabaseQuery.getGroupByName(db, this._groupName);
      } else {
        group = URIRule.getDefaultGroupForURI(uri);
        if (group == null) throw new URIException("Unable to find default group for URI ID: " + this._uriid);
        this._groupName = group.getName();
      }
    }

    if (group == null) throw new URIException("Unable to find group: " + this._groupName);
    return group;
  }

  /**
   * <p>
   * Adjust content for the transformed publication.
   * </p>
   *
   * @param db database
   * @param pub publication to adjust
   * @param pos position in the TOC
   * @param uri the URI
   * @param group the group
   * @param content the PSML in bytes
   * @param transclude whether to run transclusion processing
   * @param version document version
   * @param reload reload publication
   * @param fragment fragment used
   * @param diff run diff comparison
   * @param userdetails details about the logged in user
   *
   * @return adjusted content
   *
   * @throws URIException In URI processing problems
   */
  public static InputStream adjustContent(Database db, Publication pub, int pos, URI uri, Group group, String content,
      boolean transclude, String version, boolean reload, @Nullable String fragment, boolean diff,
      @Nullable UserDetails userdetails) throws URIException {
    // Adjust content
    PublicationManager manager = PublicationManager.singleton();
    try {
      Group pubgroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (pubgroup == null)
        throw new QueryFailedException("Group not found for ID: " + pub.getDefaultGroupId());
      PublicationConfig pubconf = manager.getPublicationConfig(pubgroup, pub.getType());
      // Look for the pub toc
      NumberedTOC toc = null;
      try {
        // A publication with XLink id -1 gets its TOC built from this document alone. The supplied
        // content is parsed only when it is the whole document; with a fragment or a diff, the
        // document is reloaded from the database.
        if (pub.getXLinkId() == -1) {
          DocumentTree doctree = ((fragment == null && !diff) ? manager.parseDocument(
              new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), uri.getId(), true)
              : manager.parseDocument(db, uri.getId(), group, true, version, pub));
          PublicationTree pubtree = new PublicationTree(
              doctree.normalize(pubconf.getTocTitleCollapse()));
          FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconf);
          toc = new NumberedTOC(pubtree, numbering, pub.getDefaultGroupId(), pub.getType(), false,
              pub.getRootModified(), false);
        } else if (version == null || "".equals(version) || "current".equals(version))
          toc = manager.getNumberedTOC(db, pub, reload);
        else {
          // Null, empty or "current" versions use the current TOC, reloaded when asked; any other
          // version loads the TOC for that version.
          toc = manager.getNumberedTOC(db, pub, version, uri);
        }
      } catch (XRefLoopException | SAXException ex) {
        // A failed TOC load is only logged, and the content is still adjusted with a null TOC.
        LOGGER.error("Failed loading TOC to adjust content for publication " + pub.getId(), ex);
      }
      StringWriter out = new StringWriter();
      ContentAdjustor adjuster =
          new ContentAdjustor(out, toc, pubconf, uri.getId(), pub.getId(), pos, transclude, diff, userdetails, db);
      XMLHelpers.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), adjuster);
      return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
    } catch (FoundationException ex) {
      LOGGER.error("Failed to adjust content for publication " + pub.getId(), ex);
      // A FoundationException returns the original content unchanged, while database failures are
      // thrown.
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    } catch (DatabaseException ex) {
      throw new URIException("Failed to adjust content for publication " + pub.getId(), ex);
    }
  }

  /**
   * <p>
   * Modify a PSML object for a previous version.
   * </p>
   *
   * @param psml the PSML in bytes
   * @param version the version for which to modify the PSML object
   *
   * @return new PSML
   *
   * @throws IOException Something went wrong
   */
  private static String modifyVersion(byte[] psml, XLink version) throws IOException {
    // Create string
    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));

    // Replace the current version part
    int curversion = content.indexOf(CURRENT_VERSION);
    // Returns null when any marker is missing, and the caller then stops deriving release entries
    // from this content.
    if (curversion == -1)
      return null;

    // For the versions elements
    int verstart = content.indexOf(VERSIONS_START);
    if (verstart == -1)
      return null;
    int verend = content.indexOf(VERSIONS_END);
    if (verend == -1)
      return null;

    // Only update this version element
    XMLWriter verelement = new XMLStringWriter(XML.NamespaceAware.No);
    PSMLContentBuilder.version(version, verelement);
    // The <versions> content is replaced before the version attribute. curversion was found before
    // this edit, so it stays a valid offset only while version="current" comes before <versions>
    // in the text.
    content.replace(verstart + VERSIONS_START.length(), verend, verelement.toString());


    // Create version part
    String verattrs = "version=\"" + XML.escapeAttr(version.getContentTitle()) + "\"";
    // For example, a release whose content title is 2 turns version="current" into version="2",
    // escaped as an attribute value.
    content.replace(curversion, curversion + CURRENT_VERSION.length(), verattrs);

    // Return result
    return content.toString();
  }

  /**
   * <p>
   * Modify the status of the current version in the cache.
   * </p>
   *
   * @param status the status to use
   * @param modified the date to use as the modified date
   * @param lastmodified the date to use as the last modified date
   *
   * @throws URIException Something went wrong
   */
  public void modifyStatusInCache(String status, Date modified, Date lastmodified) throws URIException {
    // groupid to use in the Key for the Cache
    if (this.groupid == null) throw new URIException("Group ID is not set");

    // Do not do anything if a release
    if (this.releaseId != null) return;

    // Update the cache if current version
    String cache_key = getCacheKey();
    this.xmlCache.acquireWriteLockOnKey(cache_key);
    try {
      XMLDocument doc = getCachedContent(cache_key);
      // The entry is only patched when it was built from the given modified date, so an entry
      // built from another date is left alone.
      if (doc == null || modified == null || !modified.equals(doc.lastModified))
        return;

      // Create updated content
      String content = modifyStatus(doc.xmlContent, status, lastmodified);
      if (content != null) {
        // The entry is restamped with lastmodified, so a later getContent whose URI carries that
        // date reuses it instead of reloading.
        doc = new XMLDocument(lastmodified, content.getBytes(StandardCharsets.UTF_8));
        putCachedContent(getCacheKey(), doc);
        LOGGER.debug("Modfied status of document with key={}", cache_key);
      }
    } finally {
      this.xmlCache.releaseWriteLockOnKey(cache_key);
    }
  }

  /**
   * <p>
   * Modify the status and dates of a PSML object.
   * </p>
   *
   * @param psml the PSML in bytes
   * @param status the status to use
   * @param lastmodified the date to use as the last modified date
   *
   * @return new PSML
   */
  protected static String modifyStatus(byte[] psml, String status, Date lastmodified) {
    // Create string
    StringBuilder content = new StringBuilder(new String(psml, StandardCharsets.UTF_8));

    // Replace the date part
    int datestart = content.indexOf(DATE_START);
    if (datestart == -1)
      return null;

    // Needs to be before the current version
    // since dates do occur in the content
    int curversion = content.indexOf(CURRENT_VERSION);
    // The date attribute must come before version="current". A date=" found later may be inside
    // document content, so the edit is refused and null is returned.
    if (curversion == -1 || datestart > curversion)
      return null;

    // Check the modified one
    int modstart = content.indexOf(MODIFIED_START, curversion);
    if (modstart == -1)
      return null;

    int modend = content.indexOf("\"", modstart + MODIFIED_START.length() + 1);
    if (modend == -1)
      return null;

    // Should not touch any content or later parts
    int dispstart = content.indexOf(DISPLAYTITLE_START);
    // The modified attribute must end before <displaytitle>, which keeps the edit inside the
    // header and out of the content.
    if (dispstart == -1 || modstart > dispstart || modend > dispstart)
      return null;

    // Date string
    String lastmod = ISO8601.format(lastmodified.getTime(), ISO8601.DATETIME);

    // modified=...
    String modifiedattr = MODIFIED_START + lastmod;
    // Overwrites from modified=" up to the closing quote, which stays in place. The new value is
    // lastmodified as an ISO 8601 date-time.
    content.replace(modstart, modend, modifiedattr);

    // Replace the date and status parts
    // date=... status= ...
    String statusattrs = "date=\"" + lastmod + "\" ";
    if (status != null) statusattrs += "status=\"" + XML.escapeAttr(status) + "\" ";
    // Replaces everything from date=" up to, but not including, version="current" with a new date
    // and an optional status, so any other attribute between them is dropped. This runs after the
    // modified edit, which lies after curversion, so datestart and curversion are still valid
    // offsets here.
    content.replace(datestart, curversion, statusattrs);

    // Return result
    return content.toString();
  }

  /**
   * Compare PSML content for uriid against the supplied version.
   */
  private InputStream comparePSMLContent(Database db, URI uri, Group group, URI compareuri) throws URIException {
    // old version
    DocumentContentResolver _oldResolver = new DocumentContentResolver(this.compareURIId, this.compareGroupName);
    // -1 marks the current version, so the old resolver gets no release id.
    _oldResolver.setReleaseId(this.compareId == -1L ? null : this.compareId);
    if (this.fragment != null) {
      _oldResolver.setFragment(this.fragment);
      _oldResolver.setFragmentInfo(true);
    }
    // Both sides are forced to PSML so the diff handler always receives PSML. When a fragment is
    // requested, fragment info is kept on both sides.
    _oldResolver.setPSMLFormat(true);

    // The nested resolvers run getContent themselves, so their uncompared output is cached like
    // any other request.
    InputStream oldContent = _oldResolver.getContent(db);
    if (oldContent == null) {
      return null;
    }

    // Adjust old content
    if (this.publication != null) {
      try {
        // A comparePosition of 0 falls back to the main position.
        oldContent = adjustContent(db, this.comparePublication,
            this.comparePosition != 0 ? this.comparePosition : this.position, compareuri, group,
            IOUtils.toString(oldContent, StandardCharsets.UTF_8), false, this.compareVersion, this.reloadPublication,
            this.fragment, false, this.userDetails);
      } catch (Exception ex) {
        LOGGER.error("Failed to adjust content for URIID {} compareID {}", this.compareURIId, this.compareId, ex);
      }
    }

    // diff handler to parse old content
    PSMLCompareHandler _diffHandler =
        new PSMLCompareHandler(uri, this.groupid, this.runCompareDiffX, db, this.publication != null && this.position != -1, this.fragment);
    _diffHandler.parseOldContent(oldContent, this.compareId);

    // new version
    DocumentContentResolver newResolver = new DocumentContentResolver(uri.getId(), this._groupName);

    newResolver.setReleaseId(this.releaseId);
    if (this.fragment != null) {
      newResolver.setFragment(this.fragment);
      newResolver.setFragmentInfo(true);
    }
    newResolver.setFragmentInfo(true);
    newResolver.setPSMLFormat(true);

    // Read new content
    InputStream newContent = newResolver.getContent(db);

    // Adjust new content
    if (this.publication != null) {
      try {
        newContent = adjustContent(db, this.publication, this.position, uri, group,
            IOUtils.toString(newContent, StandardCharsets.UTF_8), false, this.releaseVersion, this.reloadPublication,
            this.fragment, false, this.userDetails);
      } catch (Exception ex) {
        LOGGER.error("Failed to adjust content for URIID {} releaseID {}", uri.getId(), this.releaseId, ex);
      }
    }

    // Run diff
    XMLStringWriter psml = new XMLStringWriter(XML.NamespaceAware.No);
    _diffHandler.parseNewContent(newContent, this.releaseId, psml);

    // Set resultant content
    return new ByteArrayInputStream(psml.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Return whether the document has transclusions
   *
   * @return true if transclusions;
   */
  public boolean hasTransclusions() {
    // The flag is only set by getContent, so asking before then is an error.
    if (this.hasTransclusions == null) throw new IllegalStateException("getContent() must be called first");
    return this.hasTransclusions.booleanValue();
  }

  /**
   * Is the document to be a format and type of content that can be cached.
   */
  private boolean isCacheFormat(String mimetype) {
    // Fragment requests are never cached, because the cache key does not include the fragment.
    return this.fragment == null && (PSML_MEDIA_TYPE.equals(mimetype) || this.psmlformat);
  }

  /**
   * Put XMLDocument into the cache
   */
  private void putCachedContent(String key, XMLDocument doc) {
    LOGGER.debug("Put XMLDocument cache with key={}", key);
    this.xmlCache.put(new Element(key, doc));
  }

  /**
   * Get XMLDocument from the cache
   */
  private XMLDocument getCachedContent(String key) {
    LOGGER.debug("Get XMLDocument cache with key={}", key);
    Element el = this.xmlCache.get(key);
    if (el == null)
      return null;
    return (XMLDocument) el.getObjectValue();
  }

  /**
   * Get the cache key using releaseid.
   */
  private String getCacheKey() {
    // The key is groupid-uriid-releaseId. For example, group 5 and URI 42 give "5-42-" for the
    // current version and "5-42-7" for release 7. groupid must be set first, or the key starts
    // with "null".
    String key = this.groupid + "-" + this._uriid + "-";
    if (this.releaseId != null)
      key += this.releaseId;
    return key;
  }

  /**
   * Get the cache key using a different group
   */
  private String getCacheKeyForGroup(Long grpid) {
    String key = grpid + "-" + this._uriid + "-";
    if (this.releaseId != null)
      key += this.releaseId;
    return key;
  }

  /**
   * Get the cache key using the given releaseid
   */
  private String getCacheKey(Long releaseid) {
    String key = this.groupid + "-" + this._uriid + "-";
    if (releaseid != null)
      key += releaseid;
    return key;
  }

  /**
   * Load the metadata from the database.
   */
  private URI loadMetadata(Database db) throws URIException {
    LOGGER.debug("Loading MIME type for uriid={}", this._uriid);
    URI uri;
    try {
      uri = DatabaseQuery.getURIById(db, this._uriid);
    } catch (QueryFailedException ex) {
      throw new URIException("Unable to load URI " + this._uriid, ex);
    }
    if (uri == null) {
      throw new URIException("URI not found for uriid=" + this._uriid);
    }

    // The metadata object is kept across calls on this resolver.
    if (this.metadata == null) {
      this.metadata = new DocumentMetadata();
    }

    // Set the MIME type of the metadata, possibly to "unverified"
    this.metadata.setMimeType(uri.getType());

    // If unverified or no mime-type, fetch the MIME type
    if (this.metadata.getMimeType() == null || "unverified".equals(this.metadata.getMimeType())) {
      // The fetcher is loaded early only when the stored MIME type is absent or "unverified",
      // because the real type decides the PSML path in getContent.
      loadFetcher(db, uri);
    }

    return uri;
  }

  /**
   * More metadata loading
   */
  private void loadFetcher(Database db, URI uri) throws URIException {
    if (this.fetcher == null) {
      LOGGER.debug("Loading fetcher for uriid={}", uri.getId());
      if (URIs.isExternal(uri))
        this.fetcher = new ExternalURIFetcher(URIRule.getURIString(uri), null);
      else
        this.fetcher = new InternalURIFetcher(uri, null);

    }
    // Only run this part once
    if (this.fetcherPrimed) return;
    // The flag is set before the status check, so a failed status is thrown only on the first
    // call, and later calls return without checking.
    this.fetcherPrimed = true;

    if (this.fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
      throw new URIException(
          "URIFetcher Status: " + this.fetcher.getStatus() + " Message: " + this.fetcher.getStatusMessage());
    }

    // The fetcher's content type overrides the URI's type. For internal URIs, the URI object is
    // also updated when the two differ.
    this.metadata.setMimeType(this.fetcher.getContentType());

    // Since we often fetch content eagerly, we must
    // set the description now
    this.metadata.setDescription(uri.getDescription());

    if (!URIs.isExternal(uri) && this.metadata.getMimeType() != null
        && !this.metadata.getMimeType().equals(uri.getType())) {
      uri.setType(this.metadata.getMimeType());
    }
  }

  // private classes
  // =========================================================================================

  /**
   * Represents an XML document in the Cache
   */
  private static final class XMLDocument implements Serializable {

    private static final long serialVersionUID = 8704232243442685176L;

    private final @Nullable Date lastModified;

    private final byte[] xmlContent;

    private XMLDocument(Date lastmodified, byte[] xml) {
      // The date is copied because Date is mutable; the byte array is stored as given.
      this.lastModified = lastmodified == null ? null : new Date(lastmodified.getTime());
      this.xmlContent = xml;
    }
  }
}
