package com.obvavik.base.publication;

import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for {@link Publication} objects.
 * 
 */
@SuppressWarnings("javadoc")
public final class Publications {

  private static final Logger LOGGER = LoggerFactory.getLogger(Publications.class);

  /**
   * Allows to sort a list of publications by title.
   * 
   * <p>It uses the publication ID if the titles match.
   */
  private static final Comparator<Publication> PUBLICATION_TITLE_COMPARATOR = 
      Comparator.comparing(Publication::getTitle).thenComparing(Publication::getId);

  /**
   * A single constructor.
   */
  private Publications() {
  }

// Sorting
// ----------------------------------------------------------------------------------------------
    
  /**
   * Sorts a list of publications by title.
   * 
   * @param list the list of publications to sort.
   */
  public static void sortByTitle(List<Publication> list) {
    list.sort(PUBLICATION_TITLE_COMPARATOR);
  }

// Validation
// ----------------------------------------------------------------------------------------------

  /**
   * Alpha-numerical characters, single-byte.
   * Can contain hyphen and underscore.
   * 250 characters maximum.
   */
  private static final String VALID_PUBLICATION_ID = "[a-zA-Z0-9_-]+";

  /**
   * Alpha-numerical characters, single-byte.
   * Can contain underscore.
   * 50 characters maximum.
   */
  private static final String VALID_PUBLICATION_TYPE = "[a-zA-Z0-9_]+";

  public static boolean isValidPublicationID(@Nullable String id) {
    return id != null && id.matches(VALID_PUBLICATION_ID) && id.length() <= 250;
  }

  public static boolean isValidPublicationType(@Nullable String type) {
    return type != null && type.matches(VALID_PUBLICATION_TYPE) && type.length() <= 50;
  }

// Outputting publications
// ----------------------------------------------------------------------------------------------

  public static void print(Publication pub, UniversalPrinter out) {
    print(pub, out, true);
  }

  public static void print(Publication pub, UniversalPrinter out, boolean closed) {
    out.startObject("publication");
    if (pub.getId() != null)
      out.field("id", pub.getId());
    out.field("hostid", pub.getHostId());
    out.field("rooturiid", pub.getRootURIId());
    if (pub.getTitle() != null)
      out.field("title", pub.getTitle());
    out.field("defaultgroupid", pub.getDefaultGroupId());
    if (pub.getType() != null)
      out.field("type", pub.getType());
    if (closed)
      out.endObject();
  }

// Updating publications
// ----------------------------------------------------------------------------------------------

  public static Publication blank(URI uri, @Nullable Group group) {
    return new Publication("", -1L, uri.getId(), uri.getLastModified(), uri.getDisplayTitle(),
        -1L, group != null ? group.getId() : -1L, "default");
  }

  /**
   * Create a publication, update the XLinks, update page memberships, and delete any cached TOCs for the publication.
   * @param db The database connection
   * @param author The user creating the page
   * @param id The publication ID to use
   * @param uri The root URI of the publication
   * @param group The group under which to create the publication XLink
   * @param type The publication type
   * @return The newly created publication
   * @throws DatabaseException If there is an error reading or updating the database
   */
  public static Publication create(Database db, Member author, String id, URI uri, Group group, String type)
      throws DatabaseException {

    // Build XLinks
    XLink root = uri.getXLink();
    if (root == null) {
      URIRule.addURIHistoryXLink(uri, author, db);
      root = uri.getXLink();
    }
    // Existing publication?
    XLink xlink;
    Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, id, uri.getHost());
    if (existing != null) {
      // Attach to existing publication
      URI other  = DatabaseQuery.getURIById(db, existing.getRootURIId());
      xlink = DatabaseQuery.getXLinkById(db, existing.getXLinkId());
      other.getXLink().removeReplies(xlink);
      // Update
      root.addReplies(xlink);
      xlink.setModifiedDate(new Date());
      xlink.setModifiedBy(author);
      // Make sure the page's group is included in the groups
      XLinkRule.modifyGroups(db, xlink, GroupRule.getEditGroups(db, group, uri));
      // Remove old locators
      Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
      for (Locator locator : locators) {
        locator.removePublications(xlink);
      }
    } else {
      // Create new XLink
      xlink = new XLink();
      xlink.setContentRole("publication");
      xlink.setContentTitle(id);
      xlink.setType(type);
      xlink.setAccepted(true);
      xlink.setMember(author);
      xlink.setDate(new Date());
      XLinkRule.addGroups(db, xlink, GroupRule.getEditGroups(db, group, uri));
      root.addReplies(xlink);
      xlink = xlink.insert(db);
    }

    // What group to use?
    Group defaultGroup = URIRule.getDefaultGroupForURI(db, uri.getId());
    Group pubGroup = defaultGroup != null && XLinkRule.belongsToGroup(xlink, defaultGroup) ? defaultGroup: group;
    Publication pub = new Publication(xlink, uri, pubGroup);

    // Delete publication from cache
    PublicationManager manager = PublicationManager.singleton();
    manager.clearCachedTOC(pub);

    // Update page locators
    Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
    loc.addPublications(xlink);

    // Return publication
    return pub;
  }

  public static Publication edit(Database db, Publication pub, String id, String type) throws DatabaseException, URIException {
    // Check publication ID not in use
    if (id != null && !id.equals(pub.getId())) {
      Host host = DatabaseQuery.getHostById(db, pub.getHostId());
      if (host == null)
        throw new DatabaseException("Publication ID "+id+" has invalid host ID "+pub.getHostId()+".");
      Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(db, id, host);
      if (existing != null)
        throw new URIException("Publication ID "+id+" is already in use on URI ID "+existing.getRootURIId()+".");
    }
    // Clear cached TOCs
    try {
      PublicationManager.singleton().getNumberedTOC(db, pub, true);
    } catch (XRefLoopException ex) {
      // ignore
    }
    PublicationManager.singleton().clearCachedTOC(pub);
    // Get XLink associated with publication
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null)
      throw new DatabaseException("Invalid publication "+pub.getId()+" has no XLink");
    // Update XLink
    xlink.setType(type);
    xlink.setContentTitle(id);
   // Return updated publication object
    return new Publication(id, pub.getHostId(), pub.getRootURIId(), pub.getRootModified(), pub.getTitle(), xlink.getId(), pub.getDefaultGroupId(), type);
  }

  /**
   * Archive a publication.
   *
   * @param db The database
   * @param pub The publication
   * @return The URIs whose locators referenced the publication
   * @throws DatabaseException Should an error occur
   */
  public static Set<URI> delete(Database db, Publication pub) throws DatabaseException {
    // Get XLinks associated with publication
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null) {
      throw new DatabaseException("Invalid publication "+pub.getId()+" has no XLink");
    }
    // Archive any records attached to publication
    for (XLink version : DatabaseQuery.getXLinksByAttachedTo(db, xlink.getId())) {
      XLinkRule.archiveXLink(version);
    }
    // Archive publication XLink
    XLinkRule.archiveXLink(xlink);
    // Remove publication from cache
    PublicationManager.singleton().clearCachedTOC(pub);
    // Remove page locators
    Set<URI> uris = new HashSet<URI>();
    Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
    for (Locator locator : locators) {
      locator.removePublications(xlink);
      uris.add(locator.getURI());
    }
    return uris;
  }

  /**
   * Delete a publication
   * This is permanent!!!!
   *
   * @param db The database
   * @param pub The publication
   * @throws DatabaseException Should an error occur
   */
  public static void deletePermanently(Database db, Publication pub) throws DatabaseException {
    // Get XLinks associated with publication
    XLink xlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
    if (xlink == null) {
      throw new DatabaseException("Invalid publication "+pub.getId()+" has no XLink");
    }
    // Delete any records attached to publication
    Collection<XLinkForAttachedXLink> attachedto = DatabaseQuery.getXLinksForAttachedByAttachedTo(db, xlink.getId());
    for (XLinkForAttachedXLink xfax : attachedto) {
      XLink xl = xfax.getXLink();
      xl.delete(db);
      xfax.delete(db);
      xfax = null;
    }
    // Remove page locators
    Collection<Locator> locators = DatabaseQuery.getLocatorsForPublication(db, xlink);
    for (Locator locator : locators) {
      locator.removePublications(xlink);
    }
    // Delete XLink
    xlink.delete(db);
    xlink = null;
    // Remove publication from cache
    PublicationManager.singleton().clearCachedTOC(pub);
  }

// Utility functions
// ----------------------------------------------------------------------------------------------

  public static List<Publication> getAncestorPublications(Database db, URI uri, UserDetails userdetails) throws QueryFailedException {
    List<Publication> found = DatabaseQuery.getPublicationsByURIGroups(db, uri.getId(), new ArrayList<>(userdetails.flags().keySet()));
    found.sort(PUBLICATION_TITLE_COMPARATOR);
    return found;
  }

  public static @Nullable Publication getDefaultPublication(Database db, URI uri, UserDetails userdetails, Group cgroup, String version, String publicationid) throws DatabaseException {
    // Try to find a publication where the root URI is the publication with not too much parsing
    Publication publication = findValidURIPublication(db, publicationid, true, uri);

    if (publication == null)
      // Try to find a valid version
      publication = findValidURIVersionPublication(db, publicationid, version, uri, cgroup);

    if (publication == null) {
      // Default publication
      List<Publication> all = getAncestorPublications(db, uri, userdetails);
      // Get first available as default
      publication = all.isEmpty() ? null : all.iterator().next();
      // Expect to find publication of specific ID
      if (publicationid != null) {
        for (Publication pub : all) {
          if (publicationid.equals(pub.getId())) {
            publication = pub;
            break;
          }
        }
      }
    }
    return publication;
  }

  public static @Nullable NumberedTOC getDefaultNumberedToc(Database db, long uriid, UserDetails userdetails) throws DatabaseException, XRefLoopException {
    URI turi = DatabaseQuery.getURIById(db, uriid);
    if (turi != null) {
      NumberedTOC toc = getDefaultNumberedToc(db, turi, userdetails);
      if (toc != null)
        return toc;
      Group defaultGroup = URIRule.getDefaultGroupForURI(turi);
      if (defaultGroup == null)
        return null;
      PublicationManager manager = PublicationManager.singleton();
      // Get publication for ID
      Publication pub = Publications.blank(turi, defaultGroup);
      PublicationConfig pubconf = manager.getPublicationConfig(defaultGroup, pub.getType());
      DocumentTree doctree = PublicationManager.singleton().parseDocument(db, turi.getId(), defaultGroup, true);
      PublicationTree pubtree = new PublicationTree(doctree.normalize(pubconf.getTocTitleCollapse()));
      FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconf);
      return new NumberedTOC(pubtree, numbering, pub.getDefaultGroupId(), pub.getType(), false, pub.getRootModified(), false);
    } else {
      return null;
    }
  }

  public static @Nullable NumberedTOC getDefaultNumberedToc(Database db, URI uri, UserDetails userdetails) throws DatabaseException, XRefLoopException {
    List<Publication> embedded = DatabaseQuery.getPublicationsByURIEmbeded(db, uri.getId());
    Publication root = DatabaseQuery.getPublicationByRootURI(db, uri, false);
    if (root != null)
      embedded.add(root);
    // Sort by title
    embedded.sort(PUBLICATION_TITLE_COMPARATOR);
    if (!embedded.isEmpty()) {
      // Check permissions
      List<Publication> all = getAncestorPublications(db, uri, userdetails);
      // Try embedded
      for (Publication pub : embedded) {
        if (all.contains(pub))
          return PublicationManager.singleton().getNumberedTOC(db, pub, true);
      }
    }
    return null;
  }

  /**
   * Finds an appropriate insertion position.
   *
   * @param database The database connection
   * @param uri The URI to use
   * @param publication The publication to be relative to
   * @param version The version to get the numberings for (or "current")
   * @param current The position to use, if nothing else works
   * @param next The position passed in
   *
   * @return The position to use - either the current, existing or a good guess at a next position
   */
  public static int getDefaultPosition(Database database, URI uri, @Nullable Publication publication, @Nullable String version, int current, @Nullable String next) throws DatabaseException {
    int position = current;
    // Check for position
    if (next != null && next.matches("^\\d+$")) {
      // Use the one provided
      position = Integer.parseInt(next);
    } else if (publication != null) {
      // See if we can retrieve the existing position
      try {
        NumberedTOC toc = null;
        FragmentNumbering numbering;
        if (version != null && !version.isEmpty() && !"current".equals(version)) {
          toc = PublicationManager.singleton().getNumberedTOC(database, publication, version, uri);
          numbering = toc.getFragmentNumbering();
        } else {
          toc = PublicationManager.singleton().getNumberedTOC(database, publication, true);
          numbering = toc.getFragmentNumbering();
        }
        for (int i = 1; i <= 100; i++) {
          if (numbering.getPrefix(uri.getId(), i) != null) {
            position = i;
            break;
          }
        }
      } catch (XRefLoopException ex) {
        LOGGER.error("Unable to calculate publication position: {}", ex.getMessage());
      }
    }
    return position;
  }

  /**
   * Get publication (if found) on the host of the group's default URI
   *
   * @param db             Database
   * @param pubid          Publication ID
   * @param group          Group to which the XLink is attached
   *
   * @return publication or null
   */
  public static @Nullable Publication getPublicationByPublicationIDGroup(Database db, String pubid, Group group) throws DatabaseException {
    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    if (guri == null)
      return null;
    return DatabaseQuery.getPublicationByPublicationIDHost(db, pubid, guri.getHost());
  }

  /**
   * Get publication (if found)
   *
   * @param db          Database
   * @param publicationid       Publication ID
   * @param reload      Whether to reload the numbered TOC
   * @param uri      URI
   *
   * @return publication or null
   */
  public static @Nullable Publication findValidURIPublication(Database db, @Nullable String publicationid, boolean reload, URI uri) {
    if (publicationid == null)
      return null;
    try {
      Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());
      if (publication != null) {
        // Convert document tree to publication tree to identify valid fragments
        DocumentTree dtree = PublicationManager.singleton().getNumberedTOC(db, publication, reload).getPublicationTree().tree(uri.getId());
        if (dtree != null)
          return publication;
        else
          return null;
      } else {
        return null;
      }
    } catch (DatabaseException | XRefLoopException ex) {
      LoggerFactory.getLogger(Publications.class).error("Failed to load publication "+publicationid, ex);
      return null;
    }
  }

  /**
   * Get publication from version (if found) and check if user has permission to read
   *
   * @param db             Database
   * @param publicationid  Publication ID
   * @param version        Version ID (releaseid or 'current')
   * @param uri            URI
   * @param group          Group to which the XLink is attached
   *
   * @return publication or null
   */
  public static @Nullable Publication findValidURIVersionPublication(Database db, @Nullable String publicationid, String version, URI uri, Group group) throws DatabaseException {
    if (Strings.isEmpty(publicationid))
      return null;
    // Check permissions
    Publication pub = Publications.getPublicationByPublicationIDGroup(db, publicationid, group);
    Long releaseid = XLinkRule.getValidRelease(db, uri, null, version, pub);
    if (releaseid != null && releaseid != 0)
      return pub;
    else
      return null;
  }

  /**
   * Updates a URI in the publication manager.
   * @param uri The URI which has been added or updated
   */
  public static void updateURI(URI uri) {
    if (URIRule.isPSML(uri))
      UpdateQueue.singleton().addUpdate(uri.getId(), false);
  }

  /**
   * Updates a URI in the publication manager.
   * @param uriid The ID of the URI which has been added or updated
   */
  public static void updateURI(Long uriid) {
    UpdateQueue.singleton().addUpdate(uriid, false);
  }

}
