package com.obvavik.base.publication;

import com.obvavik.base.cache.SafeCacheWrapper;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.DocumentTreeHandler;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.psml.toc.Reference;
import org.obvavik.psml.toc.XRefLoopException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Methods related to the generation and manipulation of publication tables of contents.
 * 
 */
public class PublicationManager {

  /**
   * The logger for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(PublicationManager.class);

  private final static PublicationManager SINGLETON = new PublicationManager();

  /**
   * Tree count up to which documents are parsed with paragraph titles; beyond it, trees are parsed
   * without them.
   */
  private final static int MAX_PARA_TITLE_TREES = 2000;

  private final SafeCacheWrapper<String, NumberedTOC> publicationTOCCache = SafeCacheWrapper.getInstance("publication-tocs");

  private final SafeCacheWrapper<String, NumberedTOC> publicationTOCVersionCache = SafeCacheWrapper.getInstance("publication-tocs-version");

  /**
   * Filled lazily and cleared by reloadPublicationConfig; no TOC lock guards it.
   */
  private final Map<String, PublicationConfig> publicationConfigs = new ConcurrentHashMap<>();

  // Singleton constructor
  private PublicationManager() {
  }

  public static PublicationManager singleton() {
    return SINGLETON;
  }

  /**
   * Clears the cached table of contents for the specified publication.
   *
   * @param pub The publication.
   */
  public final void clearCachedTOC(Publication pub) {
    String key = getCacheKey(pub);
    LOGGER.debug("Clear publication TOC with key={}", key);
    publicationTOCCache.remove(key);
  }

  /**
   * Clears the cached table of contents version for the specified publication and
   * version name.
   *
   * @param pub     The publication.
   * @param version The version name.
   */
  public final void clearCachedTOCVersion(Publication pub, String version) {
    String key = getVersionCacheKey(pub, version);
    LOGGER.debug("Clear publication TOC version with key={}", key);
    publicationTOCVersionCache.remove(key);
  }

  /**
   * Returns the numbered table of contents for the specified publication, and updates the
   * table of contents if specified and required.
   *
   * @param db     The database to use.
   * @param pub    The publication.
   * @param update Specify if the table of contents should be updated if necessary.
   *
   * @return The numbered table of contents.
   *
   * @throws XRefLoopException XRef loop was detected while generating the trees.
   * @throws DatabaseException Error accessing the database.
   */
  public final NumberedTOC getNumberedTOC(Database db, Publication pub, boolean update) throws XRefLoopException, DatabaseException {
    String key = getCacheKey(pub);
    // Same per-key lock as addTreeUpdates and lockPublicationCache. It is released in finally even
    // when rebuilding throws.
    this.publicationTOCCache.acquireWriteLockOnKey(key);
    Map<Long, Integer> removedLocators = new HashMap<>();
    NumberedTOC toc;
    try {
      // Check cache
      toc = getCachedTOC(key);
      if (toc == null) {
        // Placeholder with no numbering, which forces the branch below to build the tree from the
        // root.
        toc = new NumberedTOC(new PublicationTree(), null, pub.getDefaultGroupId(), pub.getType(), true, new Date(), true);
      }

      // Update if required
      if ((toc.updateRequired() && update) || toc.getFragmentNumbering() == null) {
        // Get publication config
        Group pubgroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
        if (pubgroup == null) throw new QueryFailedException("Group not found for ID: "+pub.getDefaultGroupId());
        PublicationConfig pubconfig = getPublicationConfig(pubgroup, pub.getType());

        // Regenerate pub tree if empty
        PublicationTree pubtree = toc.getPublicationTree();
        // Null numbering means the tree is still the empty placeholder, so it is built from the
        // root document without touching locators.
        if (toc.getFragmentNumbering() == null) {
          LOGGER.debug("TOC cache new key: {}", key);
          pubtree = createPublicationTree(db, pub, pubgroup, pubconfig, null);
        }

        // Remove outstanding changes
        List<Long> unusedIds = new ArrayList<>();
        HashMap<Long, List<Long>> transclusions = new HashMap<>();
        // unusedIds and transclusions are passed in empty and read afterwards, so this constructor
        // is what fills them.
        FragmentNumbering numbering = new FragmentNumbering(pubtree, pubconfig, unusedIds, transclusions);
        if (!unusedIds.isEmpty()) {
          LOGGER.debug("TOC remove trees {} key: {}", unusedIds, key);
          XLink pubXlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
          removedLocators = removeUnusedURIsForPublication(db, unusedIds, pubtree, pubXlink);
        }
        // Drops the unused trees found above and rebuilds with the transclusion parents collected
        // by the numbering.
        pubtree = pubtree.modify(unusedIds, new HashMap<>(), transclusions, pub.getRootURIId());

        // Add to cache
        toc = new NumberedTOC(pubtree, numbering, pub.getDefaultGroupId(), pub.getType(), false, new Date(), toc.newlyCreated());
        putCachedTOC(key, toc);
      }
    } finally {
      this.publicationTOCCache.releaseWriteLockOnKey(key);
    }

    // Register changes
    if (!removedLocators.isEmpty()) {
      // Runs after the lock is released: the locator removals are committed first, then reported
      // as removed publication changes.
      new Transaction(db).commitAndStart();
      registerPublicationChanges(db, pub, null, removedLocators, null);
    }

    return toc;
  }

  /**
   * Returns the numbered table of contents for the specified publication and version.
   *
   * @param db      The database to use.
   * @param pub     The publication.
   * @param version The version name.
   * @param uri     The URI for the PSML asset doing the match.
   *
   * @return The numbered table of contents for the specified publication and version.
   *
   * @throws XRefLoopException XRef loop was detected while generating the trees.
   * @throws DatabaseException Error accessing the database.
   */
  public final NumberedTOC getNumberedTOC(Database db, Publication pub, String version, URI uri) throws XRefLoopException, DatabaseException {
    // Get the release ID for matching the version
    Long releaseId = XLinkRule.getValidRelease(db, uri, null, version, pub);
    // The matching release decides the cache name: none gives "current", 0 gives "original",
    // otherwise the release XLink title, or "original" if that XLink is gone.
    if (releaseId == null) {
      version = "current";
    } else if (releaseId == 0) {
      version = "original";
    } else {
      XLink xl = DatabaseQuery.getXLinkById(db, releaseId);
      if (xl != null) {
        version = xl.getContentTitle();
      } else {
        // Default to original
        version = "original";
      }
    }
    String key = getVersionCacheKey(pub, version);
    this.publicationTOCVersionCache.acquireWriteLockOnKey(key);
    NumberedTOC toc;
    try {
      // Check cache
      toc = getCachedTOCVersion(key);
      PublicationTree pubtree = toc == null ? null : toc.getPublicationTree();
      // A version TOC is rebuilt only when missing or when its root no longer matches the
      // publication's root URI. Otherwise the cached one is returned until clearCachedTOCVersion
      // removes it.
      if (toc == null || pubtree == null || pubtree.id() != pub.getRootURIId()) {
        // Get publication config
        Group pubGroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
        if (pubGroup == null) throw new QueryFailedException("Group not found for ID: "+pub.getDefaultGroupId());
        PublicationConfig pubConfig = getPublicationConfig(pubGroup, pub.getType());

        // Parse all tree
        DocumentTree tree = parseDocument(db, pub.getRootURIId(), pubGroup, true, version, pub);
        if (tree == null) throw new QueryFailedException("Unable to parse root document for URI ID: "+pub.getRootURIId());

        // Initialise pub TOC
        PublicationTree pubTree = new PublicationTree(tree);
        Map<Long, DocumentTree> newTrees = new HashMap<>();
        // The version walk skips transclusions and records no locators or publication changes.
        addDescendantTrees(db, tree, "default", pubGroup, pubConfig, newTrees, version, pub);

        // Regenerate pub tree
        pubTree = pubTree.modify(new ArrayList<>(), newTrees, new HashMap<>(), pub.getRootURIId());

        // Add to cache
        FragmentNumbering numbering = new FragmentNumbering(pubTree, pubConfig);
        toc = new NumberedTOC(pubTree, numbering, pub.getDefaultGroupId(), pub.getType(), false, new Date(), false);
        putCachedTOCVersion(key, toc);
      }
    } finally {
      this.publicationTOCVersionCache.releaseWriteLockOnKey(key);
    }

    return toc;
  }

  public PublicationTree createPublicationTree(Database db, Publication pub, Group pubGroup, PublicationConfig pubConfig, @Nullable Map<Long, Integer> locators) throws DatabaseException {
    Map<Long, DocumentTree> newTrees = new HashMap<>();
    XLink pubXlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());

    // Parse all tree
    DocumentTree tree = parseDocument(db, pub.getRootURIId(), pubGroup, true);
    if (tree == null) throw new QueryFailedException("Unable to parse root document for URI ID: "+pub.getRootURIId());

    // Initialise pub TOC
    PublicationTree pubTree = new PublicationTree(tree);
    Map<Long, List<Long>> transclusions = new HashMap<>();
    // A parent of -1 marks a tree included normally rather than transcluded; the root is recorded
    // that way.
    addTransclusionParents(tree.id(), -1, transclusions);

    // Add root as existing locator
    if (locators != null) {
      URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
      loc.addPublications(pubXlink);
      locators.put(loc.getId(), 1);
    }
    addDescendantTrees(db, tree, "default", pubGroup, pubConfig, pubTree, false, newTrees, new ArrayList<>(), pubXlink, transclusions, locators);

    return pubTree.modify(new ArrayList<>(), newTrees, transclusions, pub.getRootURIId());
  }

  /**
   * Returns -1 for each locator released. A document's default locator is released unless a tree
   * still in the publication transcludes it. The same check covers every document the removed tree
   * transcludes.
   */
  private Map<Long, Integer> removeUnusedURIsForPublication(Database db, List<Long> unusedIds, PublicationTree pubTree, XLink pubXlink) throws DatabaseException {
    Map<Long, Integer> locators = new HashMap<>();
    List<String> types = new ArrayList<>();
    types.add("transclude");
    for (Long uriid : unusedIds) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null) {
        // Check if used
        if (!isLocatorUsed(db, unusedIds, pubTree, types, uri.getId(), "default")) {
          // Remove locator
          Locator locator = LocatorRule.getLocatorByURIFragment(db, uri, "default");
          LOGGER.debug("Publication {} remove URIID-fragment: {}-default", pubXlink.getContentTitle(), uriid);
          locator.removePublications(pubXlink);
          locators.put(locator.getId(), -1);
        }

        // Check if transclusions used
        DocumentTree tree = pubTree.tree(uriid);
        if (tree != null) {
          for (Reference ref : tree.listReferences()) {
            if (Reference.Type.TRANSCLUDE == ref.type() && !isLocatorUsed(db, unusedIds, pubTree, types, ref.uri(), ref.targetfragment())) {
              // Remove locator
              URI turi = DatabaseQuery.getURIById(db, ref.uri());
              Locator tlocator = LocatorRule.getLocatorByURIFragment(db, turi, ref.targetfragment());
              LOGGER.debug("Publication {} remove URIID-fragment: {}-{}", pubXlink.getContentTitle(), ref.uri(), ref.targetfragment());
              tlocator.removePublications(pubXlink);
              locators.put(tlocator.getId(), -1);
            }
          }
        }
      }
    }
    return locators;
  }

  /**
   * True when any transclude reference to this URI and fragment, from any group, comes from a tree
   * still in the publication and not itself being removed.
   */
  private boolean isLocatorUsed(Database db, List<Long> unusedIds, PublicationTree pubTree, List<String> types, long uriid, String fragment) throws QueryFailedException {
    boolean used = false;
    for (DatabaseQuery.URIFragmentPair reverseXRef : DatabaseQuery.getXLinksByReverseXRefsURITypeAllGroups(db, uriid, fragment, false, types)) {
      // Ignore URIs that are in removed list
      if (!unusedIds.contains(reverseXRef.getUri()) && pubTree.containsTree(reverseXRef.getUri())) {
        used = true;
      }
    }
    return used;
  }

  /**
   * Adds parentId to the parents of id without duplicates. Document 5 transcluded by 3 and 7 and
   * also linked normally ends up with parents 3, 7 and -1.
   */
  private static void addTransclusionParents(long id, long parentId, Map<Long, List<Long>> transclusions) {
    LOGGER.debug("TOC add transclusion from parent ID: {} to URI ID: {}", parentId, id);
    List<Long> parents = transclusions.computeIfAbsent(id, i -> new ArrayList<>());
    if (!parents.contains(parentId))
      parents.add(parentId);
  }

  /**
   * Updates cached publication TOCs for the specified document.
   *
   * @param update The update.
   */
  public void addTreeUpdates(UpdateQueue.Update update) {
    LOGGER.debug("TOC UPDATE for URI ID {}", update.uriid);

    Database db;
    try {
      // This method opens and closes its own database rather than using one passed in.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database: {}", ex.getMessage());
      return;
    }
    Transaction tr = null;
    try {
      // Load publications using URI
      tr = new Transaction(db);
      tr.begin();
      List<Publication> publications = DatabaseQuery.getPublicationsByURI(db, update.uriid);

      // Update each publication TOC
      for (Publication pub : publications) {
        String key = getCacheKey(pub);
        this.publicationTOCCache.acquireWriteLockOnKey(key);
        Map<Long, Integer> existingUris = new HashMap<>();
        Map<Long, Integer> addedLocators = new HashMap<>();
        Map<Long, Integer> existingLocators = new HashMap<>();
        try {
          // Get publication config
          Group pubGroup = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
          PublicationConfig pubConfig = getPublicationConfig(pubGroup, pub.getType());

          // Get existing TOC tree and URIs
          NumberedTOC toc = getCachedTOC(key);
          if (toc == null) {
            toc = new NumberedTOC(createPublicationTree(db, pub, pubGroup, pubConfig, null),
                    new FragmentNumbering(), pub.getDefaultGroupId(), pub.getType(), true, new Date(), true);
          }
          PublicationTree pubtree = toc.getPublicationTree();

          // Check if transcluded URI has been deleted
          Map<Long, List<Long>> transclusions = pubtree.transclusions();
          List<Long> transcluded = transclusions.get(update.uriid);
          // When the document is neither a transclusion target nor a tree of this publication, 0
          // becomes its only parent. 0 is never parsed, so the only effect is that every locator
          // this publication holds on the document is released below.
          if (transcluded == null && pubtree.tree(update.uriid) == null)
            transcluded = Collections.singletonList(0L);
          List<Long> unusedIds = new ArrayList<>();
          Map<Long, DocumentTree> newTrees = new HashMap<>();
          // The root tree is never removed, even when its document is deleted.
          if (update.delete && pubtree.id() != update.uriid) {
              LOGGER.debug("TOC remove URI ID {} key: {}", update.uriid, key);
              unusedIds.add(update.uriid);
          }

          // Ignore documents that are not in publications
          if (!update.delete || transcluded != null) {
            int tocsize = pubtree.ids().size();
            XLink pubXlink = DatabaseQuery.getXLinkById(db, pub.getXLinkId());
            // The document is walked as a tree only when it is not deleted and is either a plain
            // tree of the publication (no transclusion entry) or referenced normally by some
            // parent (-1).
            if (!update.delete && (transcluded == null || transcluded.contains(-1L))) {
              // Add parent tree
              LOGGER.debug("TOC add trees key: {}", key);
              // Paragraph titles are generated only while the publication holds at most
              // MAX_PARA_TITLE_TREES trees in total. With 1995 existing trees and 5 new ones the
              // flag is still true; at 2001 it is false.
              DocumentTree tree = parseDocument(db, update.uriid, pubGroup, tocsize + newTrees.size() <= MAX_PARA_TITLE_TREES);
              addDescendantTrees(db, tree, "default", pubGroup, pubConfig, pubtree, toc.newlyCreated(), newTrees, new ArrayList<>(), pubXlink, transclusions, addedLocators);
              existingUris.put(update.uriid, 1);
            }

            // Process transclusion parents
            if (transcluded != null) {
              // Every locator the publication holds on this URI starts at -1. References found
              // again while re-walking are set to 0 by addDescendantTrees, and whatever is still
              // -1 is then removed.
              existingLocators = getExistingLocatorsForPublication(db, update.uriid, pubXlink);
              for (Long uriid : transcluded) {
                // A -1 parent means the document is also referenced as an ordinary tree, so its
                // own default locator is kept (0).
                if (uriid == -1L) {
                  // Save existing locator
                  URI uri = DatabaseQuery.getURIById(db, update.uriid);
                  Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
                  existingLocators.put(loc.getId(), 0);
                } else {
                  if (uriid != 0L) {
                    // Re-walking each transcluding parent marks the transclusions it still
                    // contains as kept or added.
                    DocumentTree tree = parseDocument(db, uriid, pubGroup, tocsize + newTrees.size() <= MAX_PARA_TITLE_TREES);
                    addDescendantTrees(db, tree, "default", pubGroup, pubConfig, pubtree, toc.newlyCreated(), newTrees, new ArrayList<>(), pubXlink, transclusions, existingLocators);
                    existingUris.put(uriid, 1);
                  }
                }
              }
              removeUnusedLocatorsForPublication(db, existingLocators, pubXlink);
            }

            // Remove existing locator references
            Iterator<Entry<Long, List<Long>>> entryIt = transclusions.entrySet().iterator();
            while (entryIt.hasNext()) {
              Entry<Long, List<Long>> entry = entryIt.next();
              List<Long> value = entry.getValue();
              if (value.size() == 1 && value.get(0) == -1) {
                LOGGER.debug("TOC remove transclusion from URI ID: {}", entry.getKey());
                entryIt.remove();
              }
            }
          }

          // Generate new tree
          pubtree = pubtree.modify(unusedIds, newTrees, transclusions, pubtree.id());

          // Update TOC
          toc = new NumberedTOC(pubtree, toc.getFragmentNumbering(), toc.getDefaultGroupId(), toc.getPublicationType(), true, new Date(), false);
          putCachedTOC(key, toc);

          // Commit
          tr.commitAndStart();
        } finally {
          this.publicationTOCCache.releaseWriteLockOnKey(key);
        }

        // Register changes
        registerPublicationChanges(db, pub, existingUris, existingLocators, addedLocators);
      }
      tr.commit();
    } catch (Exception ex) {
      // Failures are only logged, and only the open transaction is aborted. Publications earlier
      // in the loop were already committed by commitAndStart.
      LOGGER.error("Error updating trees for URI ID "+update.uriid+" :"+ex.getMessage(), ex);
      if (tr != null) tr.abort();
    } finally {
      if (db != null) {
        db.close();
        db = null;
      }
    }
  }

  private Map<Long, Integer> getExistingLocatorsForPublication(Database db, long uriid, XLink pubXlink) throws QueryFailedException {
    Map<Long, Integer> map = new HashMap<>();
    Collection<Locator> locators = DatabaseQuery.getLocatorsForPublicationByURI(db, uriid, pubXlink);
    for (Locator locator : locators) {
      // Every locator the publication currently holds on the URI starts at -1, meaning not yet
      // seen again.
      map.put(locator.getId(), -1);
    }
    return map;
  }

  // Remove old transclusion locator if not used
  private void removeUnusedLocatorsForPublication(Database db, Map<Long, Integer> locators, XLink pubXlink) throws DatabaseException {
    for (Entry<Long, Integer> entry : locators.entrySet()) {
      // Only locators still at -1 lose this publication.
      if (entry.getValue() == -1) {
        Locator loc = DatabaseQuery.getLocatorById(db, entry.getKey());
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Publication {} remove URIID-fragment: {}-{}", pubXlink.getContentTitle(), loc.getURI().getId(), loc.getFragment());
        }
        loc.removePublications(pubXlink);
      }
    }
  }

  /**
   * Add all document trees relating to URI in fragment and all their descendants and transclusions.
   *
   * @param db       The database to use.
   * @param tree     The current tree for which descendants should be added.
   * @param fragment The URI fragment for which to get document trees.
   * @param pubGroup The publication group.
   * @param config   The publication configuration.
   * @param trees    The currently parsed trees.
   * @param version  The version name.
   * @param pub      The publication.
   *
   * @throws DatabaseException Error accessing the database.
   */
  private void addDescendantTrees(Database db, DocumentTree tree, String fragment, Group pubGroup, PublicationConfig config, Map<Long, DocumentTree> trees, String version, Publication pub) throws DatabaseException {
    if (tree == null) return;

    // Add tree and process references
    long uriid = tree.id();
    LOGGER.debug("Version TOC add new tree URI ID: {}", uriid);
    trees.put(uriid, tree.normalize(config.getTocTitleCollapse()));

    // Recursively parse trees if necessary
    for (Reference ref : tree.listReferences()) {
      if ("default".equals(fragment) || ref.fragment().equals(fragment)) {
        // Check if already parsed
        if (!trees.containsKey(ref.uri()) && Reference.Type.TRANSCLUDE != ref.type()) {
          DocumentTree tree2 = parseDocument(db, ref.uri(), pubGroup, trees.size() <= MAX_PARA_TITLE_TREES, version, pub);
          addDescendantTrees(db, tree2, ref.targetfragment(), pubGroup, config, trees, version, pub);
        }
      }
    }
  }

  /**
   * Add all document trees relating to URI in fragment and all their descendants and transclusions.
   *
   * <p>Used in combination with updates to add all document trees relating to URI in fragment and
   * all their descendants and transclusions.
   *
   * @param db            The database to use.
   * @param tree          The current tree for which descendants should be added.
   * @param fragment      The URI fragment for which to get document trees.
   * @param pubGroup      The publication group.
   * @param config        The publication configuration.
   * @param pubTree       The existing publication TOC trees.
   * @param force         Specify if all descendants trees should be added regardless if they already exist.
   * @param trees         The currently parsed trees.
   * @param addedTrees    The document trees added to the current.
   * @param pubXlink      The publication XLink.
   * @param transclusions The transclusion parents by URI ID.
   * @param locators      The locators for the publication.
   *
   * @throws DatabaseException Error accessing the database.
   */
  private void addDescendantTrees(Database db, DocumentTree tree, String fragment, Group pubGroup, PublicationConfig config, PublicationTree pubTree, boolean force, Map<Long, DocumentTree> trees, List<Long> addedTrees, XLink pubXlink, Map<Long, List<Long>> transclusions, @Nullable Map<Long, Integer> locators) throws DatabaseException {
    if (tree == null) return;

    // Add tree and process references
    long uriid = tree.id();
    addedTrees.add(uriid);
    LOGGER.debug("TOC add new tree URI ID: {}", uriid);
    trees.put(uriid, tree.normalize(config.getTocTitleCollapse()));

    // Recursively parse trees if necessary
    for (Reference ref : tree.listReferences()) {
      // With fragment "default" every reference is followed; otherwise only references inside that
      // fragment. Each child is then walked for its target fragment.
      if ("default".equals(fragment) || ref.fragment().equals(fragment)) {
        // Check if already parsed
        boolean transclusion = Reference.Type.TRANSCLUDE == ref.type();
        // addedTrees is the visited set for this walk. Transclusion references are handled even
        // when already seen, so every transcluding parent is recorded.
        if (!addedTrees.contains(ref.uri()) || transclusion) {
          // Locators and transclusion parents are tracked only for transclusions and for
          // references to a whole document ("default" target fragment).
          if (transclusion || "default".equals(ref.targetfragment())) {
            // Update locators
            if (locators != null) {
              URI uri = DatabaseQuery.getURIById(db, ref.uri());
              assert uri != null;
              Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, ref.targetfragment());
              // Locator map values: 1 added in this pass, 0 held before and still used, -1 held
              // before and not seen again yet. A locator not in the map is recorded only when
              // addPublications reports it was newly attached.
              Integer existing = locators.get(loc.getId());
              if (existing == null) {
                if (loc.addPublications(pubXlink)) {
                  LOGGER.debug("Publication {} add URIID-fragment: {}-{}", pubXlink.getContentTitle(), uri.getId(), loc.getFragment());
                  locators.put(loc.getId(), 1);
                }
              } else if (existing == -1) {
                locators.put(loc.getId(), 0);
              }
            }
            // Update transclusions
            addTransclusionParents(ref.uri(), transclusion ? uriid : -1, transclusions);
          }
          // Transcluded documents are never parsed as trees of their own. Other targets are parsed
          // only if not already in the publication, unless force is set.
          if (!pubTree.containsTree(ref.uri()) || force) {
            if (!transclusion) {
              // Commit every 10 trees
              Transaction tr = new Transaction(db);
              if (tr != null && addedTrees.size() % 10 == 0) {
                tr.commitAndStart();
              }
              DocumentTree tree2 = parseDocument(db, ref.uri(), pubGroup, pubTree.ids().size()+ trees.size() <= MAX_PARA_TITLE_TREES);
              addDescendantTrees(db, tree2, ref.targetfragment(), pubGroup, config, pubTree, force, trees, addedTrees, pubXlink, transclusions, locators);
            }
          }
        }
      }
    }
  }

  /**
   * Locks a cached publication.
   *
   * @param pub The publication.
   */
  public void lockPublicationCache(Publication pub) {
    String key = getCacheKey(pub);
    // Must be paired with unlockPublicationCache; it takes the same key lock as getNumberedTOC and
    // addTreeUpdates.
    this.publicationTOCCache.acquireWriteLockOnKey(key);
  }

  /**
   * Unlocks a cached publication.
   *
   * @param pub The publication.
   */
  public void unlockPublicationCache(Publication pub) {
    String key = getCacheKey(pub);
    this.publicationTOCCache.releaseWriteLockOnKey(key);
  }

  /**
   * Parses a document, returning the document tree associated with this stream.
   *
   * @param is         The document stream to parse.
   * @param uriid      The URI identifier to identify the returned document
   *                   tree.
   * @param paraTitles Generates fragment titles from paragraph title or caption
   *                   elements if set to true.
   *
   * @return The document tree parsed.
   *
   * @throws SAXException Error parsing document.
   */
  public DocumentTree parseDocument(InputStream is, long uriid, boolean paraTitles) throws SAXException {
    DocumentTree tree;
    try {
      // Use SAX to parse document
      DocumentTreeHandler handler = new DocumentTreeHandler(uriid);
      handler.setParaTitles(paraTitles);
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      SAXParser parser = factory.newSAXParser();
      // Never returns null: parser configuration and I/O errors, and a missing tree, all surface
      // as SAXException.
      parser.parse(is, handler);
      // Retrieve the generated tree
      tree = (DocumentTree) handler.get();
    } catch (ParserConfigurationException | IOException ex) {
      throw new SAXException(ex);
    }
    if (tree == null) throw new SAXException("Unknown error");
    return tree;
  }

  /**
   * Parses a document, returning the document tree associated with this document.
   *
   * @param db      The database to use.
   * @param uriid   The URI ID.
   * @param pubGroup The publication group.
   * @param paraTitles Generates fragment titles from paragraph title or caption
   *                  elements if set to true.
   *
   * @return The parsed document tree or null if none could be found.
   */
  public @Nullable DocumentTree parseDocument(Database db, long uriid, Group pubGroup, boolean paraTitles) {
    return parseDocument(db, uriid, pubGroup, paraTitles, null, null);
  }

  /**
   * Parses a document, returning the document tree associated with this document.
   * Loads the document corresponding to the specified release if the parameters
   * are not blank.
   * 
   * @param db      The database to use.
   * @param uriid   The URI ID.
   * @param pubGroup The publication group.
   * @param paraTitles Generates fragment titles from paragraph title or caption
   *                  elements if set to true.
   * @param version  The specific version to load.
   * @param publication  The publication.
   * 
   * @return The parsed document tree or null if none could be found.
   */
  public @Nullable DocumentTree parseDocument(Database db, long uriid, Group pubGroup, boolean paraTitles, @Nullable String version, @Nullable Publication publication) {
    // Never throws: a missing URI or any failure is logged and gives null, which callers must
    // handle.
    DocumentTree tree = null;
    try {
      // Using specified version
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri != null) {
        Group group = getDocumentGroup(db, uri, pubGroup);
        DocumentContentResolver resolver = new DocumentContentResolver(uriid, group.getName());
        // Execute transclusions as administrator
        UserDetails.Builder userDetails = new UserDetails.Builder();
        userDetails.setFlags("admin", "");
        resolver.setTransclude(userDetails.build());
        resolver.setPSMLFormat(true);
        // If a version is specified load the release
        if (version != null) {
          Long releaseId = XLinkRule.getValidRelease(db, uri, null, version, publication);
          if (releaseId != null) {
            resolver.setReleaseId(releaseId);
          }
        }
        tree = parseDocument(resolver.getContent(db), uriid, paraTitles);
      } else {
        LOGGER.error("URI not found for URID {}", uriid);
      }
    } catch (Exception ex) {
      LOGGER.error("Error parsing document tree for URID {}: {}", uriid, ex.getMessage());
    }
    return tree;
  }

  /**
   * Returns the group a document exists in.
   *
   * @param db       The database to use.
   * @param uri      The URI.
   * @param pubGroup The publication group.
   *
   * @return The group the document exists in.
   *
   * @throws DatabaseException An error occurred accessing the database.
   */
  public static Group getDocumentGroup(Database db, URI uri, Group pubGroup) throws DatabaseException {
    // Try publication group first
    Group group = pubGroup;
    // The publication group is kept when the URI belongs to it. Otherwise the URI's default group
    // is used, or pubGroup again if there is none.
    if (!URIRule.isDefaultGroup(uri, group) && !URIRule.belongsToGroup(db, uri.getId(), group.getName())) {
      // Try URI group next
      Group defaultGroup = URIRule.getDefaultGroupForURI(uri);
      if (defaultGroup != null)
        group = defaultGroup;
    }
    return group;
  }

  /**
   * Returns the publication config, creating it if it doesn't exist.
   *
   * @param group The publication group.
   * @param type  The publication type.
   *
   * @return The publication configuration.
   */
  public PublicationConfig getPublicationConfig(Group group, String type) {
    // Check local overrides
    String template = group.getOwnerDirectory();
    // Lookup order: owner directory with the type, then global template with the type, then
    // "default"/"default". If all fail, an empty config is returned and not cached.
    String globalTemplate = GlobalSettings.getGlobalTemplate();
    PublicationConfig config = getPublicationConfig(template, type);
    if (config == null) {
      config = getPublicationConfig(globalTemplate, type);
    }
    if (config == null) {
      config = getPublicationConfig("default", "default");
    }
    if (config == null) {
      LOGGER.error("Default publication config not found");
      return new PublicationConfig();
    }
    return config;
  }

  private @Nullable PublicationConfig getPublicationConfig(@Nullable String template, String type) {
    // Configs are cached under "template-type", e.g. "docs-manual". A missing file returns null
    // without caching, so the file system is searched again next time. A read error returns an
    // empty config, also not cached.
    if (Strings.isEmpty(template)) return null;
    String key = template+"-"+type;
    PublicationConfig config = publicationConfigs.get(key);
    if (config != null) return config;
    try {
      File configfile = PSMLFiles.findPublicationConfigFile(template, type);
      if (configfile != null) {
        LOGGER.debug("Loading publication config for project {}, type {} from file system.", template, type);
        config = PublicationConfig.loadPublicationConfigFile(configfile);
        publicationConfigs.put(template+"-"+type, config);
      }
    } catch (IOException ex) {
      LOGGER.error("Unable to load publication config for project {}, type {}: {}", template, type, ex.getMessage());
      return new PublicationConfig();
    }
    return config;
  }

  private void registerPublicationChanges(Database db, Publication pub, @Nullable Map<Long, Integer> uris, @Nullable Map<Long, Integer> existingLocators, @Nullable Map<Long, Integer> addedLocators) throws QueryFailedException {
    Set<URI> added = new HashSet<>();
    Set<URI> modified = new HashSet<>();
    Set<URI> existing = new HashSet<>();
    Set<URI> removed = new HashSet<>();
    // Entries in uris with value 1 become modified. Every addedLocators entry becomes added
    // whatever its value. existingLocators values 1 and -1 become added and removed; any other
    // value counts as unchanged.
    if (uris != null) {
      for (Entry<Long, Integer> entry : uris.entrySet()) {
        if (entry.getValue() == 1) {
          URI uri = DatabaseQuery.getURIById(db, entry.getKey());
          if (uri != null) modified.add(uri);
        }
      }
    }
    if (addedLocators != null) {
      for (Entry<Long, Integer> entry : addedLocators.entrySet()) {
        Locator loc = DatabaseQuery.getLocatorById(db, entry.getKey());
        if (loc != null) {
          added.add(loc.getURI());
        }
      }
    }
    if (existingLocators != null) {
      for (Entry<Long, Integer> entry : existingLocators.entrySet()) {
        Locator loc = DatabaseQuery.getLocatorById(db, entry.getKey());
        if (loc != null) {
          if (entry.getValue() == 1) {
            added.add(loc.getURI());
          } else if (entry.getValue() == -1) {
            removed.add(loc.getURI());
          } else {
            existing.add(loc.getURI());
          }
        }
      }
    }
    // Ensure URIs are not listed twice
    removed.removeAll(existing);
    removed.removeAll(added);
    removed.removeAll(modified);

    // Register in changes manager
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Publication {} changes added: {}, modified: {}, removed: {}", pub.getId(), urisToIds(added), urisToIds(modified), urisToIds(removed));
    }
    ChangesManager.getInstance().modifyPublication(db, null, pub, added, modified, removed, Collections.emptyList());
  }

  private static String urisToIds(Collection<URI> uris) {
    return uris.stream().map(u -> String.valueOf(u.getId())).collect(Collectors.joining(","));
  }

  /**
   * Reloads the specified publication config.
   *
   * <p>This call reloads the publication config found on the file system, if any.
   *
   * @param group The publication group.
   * @param type  The publication type.
   */
  public void reloadPublicationConfig(Group group, String type) {
    String template = group.getOwnerDirectory();
    reloadPublicationConfig(template, type);
  }

  /**
   * Reloads the specified publication config.
   *
   * <p>This call reloads the publication config found on the file system, if any.
   *
   * @param template The global template.
   * @param type     The publication type.
   */
  public void reloadPublicationConfig(String template, String type) {
    String key = template+"-"+type;
    // Only drops the cached entry; the file is read again on the next lookup.
    publicationConfigs.remove(key);
  }

  public void putCachedTOC(Publication pub, NumberedTOC toc) {
    putCachedTOC(getCacheKey(pub), toc);
  }

  private void putCachedTOC(String key, NumberedTOC toc) {
    LOGGER.debug("Put publication TOC cache with key={}", key);
    publicationTOCCache.put(key, toc);
  }

  private void putCachedTOCVersion(String key, NumberedTOC toc) {
    LOGGER.debug("Put publication TOC version cache with key={}", key);
    publicationTOCVersionCache.put(key, toc);
  }

  private @Nullable NumberedTOC getCachedTOC(String key) {
    LOGGER.debug("Get publication TOC cache with key={}", key);
    return publicationTOCCache.get(key);
  }

  private @Nullable NumberedTOC getCachedTOCVersion(String key) {
    LOGGER.debug("Get publication TOC cache with key={}", key);
    return publicationTOCVersionCache.get(key);
  }

  private String getCacheKey(Publication pub) {
    // Keyed by publication and host: publication 12 on host 3 gives "12-3".
    return pub.getId()+"-"+pub.getHostId();
  }

  private String getVersionCacheKey(Publication pub, String version) {
    // Same key plus "~" and the version name, e.g. "12-3~original". These live in a separate
    // cache, so clearCachedTOC leaves them in place.
    return pub.getId()+"-"+pub.getHostId()+"~"+version;
  }

}
