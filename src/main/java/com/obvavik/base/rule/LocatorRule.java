package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.Iterator;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a single point of access to rules and operations used on locators.
 */
public final class LocatorRule {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LocatorRule.class);

  private LocatorRule() {
    // This class serves as a container of static methods
  }

  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag);
    addXLinkToLocator(db, xl, loc);
    return loc;
  }

  public static Locator addXLinkToLocator(Database db, XLink xl, URI uri, String frag, String behavior, String role, @Nullable String title) throws DatabaseException {
    Locator loc = getLocatorByURIFragment(db, uri, frag, behavior);
    addXLinkToLocator(db, xl, loc, role, title, null);
    return loc;
  }

  /**
   * Create associations between an {@link XLink} and a {@link Locator} by adding a {@link LocatorForXLink}.
   * @see #addXLinkToLocator(Database, XLink, Locator, String, String, String)
   * @param db         The database to update
   * @param xl         The xlink object
   * @param loc        The locator to add this xlink to
   * @throws DatabaseException If thrown while saving the LocatorForXLink object
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setXLink(xl);
    loc.addXLinksForLocator(lxl);
    xl.addReplies(xl);
  }

  /**
   * Create associations between an {@link XLink} and a {@link Locator} by adding a {@link LocatorForXLink}.
   *
   * @param db         The database to update
   * @param xl         The xlink object
   * @param loc        The locator to add this xlink to
   * @param role       The role of this locator relative to the xlink (may be null)
   * @param title      The title wrt the link
   * @param label      The label (may be null)
   * @throws DatabaseException If thrown while saving the LocatorForXLink object
   */
  public static void addXLinkToLocator(Database db, XLink xl, Locator loc, @Nullable String role, @Nullable String title, @Nullable String label) throws DatabaseException {
    LocatorForXLink lxl = LocatorForXLink.create(db);
    lxl.setRole(role);
    lxl.setTitle(title);
    lxl.setXLink(xl);
    lxl.setLabel(label);
    loc.addXLinksForLocator(lxl);
    if (role == null || role.startsWith("xref-source"))
      xl.addReplies(xl);

    xl.addLocatorsForXLink(lxl);
  }

  public static boolean isValidFragmentID(@Nullable String fragment) {
    return fragment != null && fragment.matches("^[a-zA-Z0-9_=,&\\-\\.]+$");
  }

  /**
   * Removes all the locators associated with this xlink. The LocatorForXLink objects are removed from the
   * collections and deleted from the database, then the xlink is removed from its own replies.
   *
   * @param db     The database to update
   * @param xlink  The xlink to remove
   * @throws DatabaseException If thrown while removing the LocatorForXLink from the database.
   */
  public static void removeAllXLinkLocators(Database db, XLink xlink) throws DatabaseException {
    Iterator<LocatorForXLink> loci = xlink.getLocatorsForXLink();
    while (loci.hasNext()) {
      LocatorForXLink locfxl = loci.next();
      Locator loc = locfxl.getLocator();
      xlink.removeLocatorsForXLink(locfxl);
      loc.removeXLinksForLocator(locfxl);
      // remove them from collections AND delete from database
      locfxl.delete(db);
    }
    xlink.removeReplies(xlink);
  }

  /**
   * Delete all the LocatorForXLink objects for this locator, and the locator itself.
   * If the LocatorForXLink has a non null role and its xlink is a comment, the comment is left alone.
   * Otherwise the xlink is deleted.
   *
   * @param db  The database to update
   * @param uri The uri the locator belongs to
   * @param loc The locator to delete
   * @throws DatabaseException If thrown while deleting from the database.
   */
  public static void deleteLocator(Database db, URI uri, Locator loc) throws DatabaseException {
    for (Iterator<LocatorForXLink> lfxi = loc.getXLinksForLocator(); lfxi.hasNext(); lfxi = loc.getXLinksForLocator()) {
      LocatorForXLink lfx = lfxi.next();
      XLink xl = lfx.getXLink();
      if (xl == null) {
        LOGGER.warn("Found a LocatorForXLink with a null XLink on URI {} and fragment {}", uri.getPath(), loc.getFragment());
      } else if (lfx.getRole() == null || !XLinks.isComment(xl)) {
        XLinkRule.deleteXLink(db, xl);
      }
      lfx.delete(db);
    }
    uri.removeLocators(loc);
    loc.delete(db);
  }

  /**
   * Get the first Locator for this XLink.
   *
   * When dealing with multiple replies we need to keep a reference on the "root" of the thread (i.e. the referrer)
   *
   * @param db The database
   * @param xl The xlink we want to find the "owner" locator for. The linkTarget can be a reply to another xlink but we will
   *           always return the COMMON ANCESTOR
   * @return Returns null if the locator is not found or the locator.
   */
  public static Locator getLocatorByXLink(Database db, XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  public static Locator getLocatorByXLink(XLink xl) {
    LocatorForXLink lfx = getLocatorForXLinkByXLink(xl);
    return lfx != null ? lfx.getLocator() : null;
  }

  public static @Nullable LocatorForXLink getLocatorForXLinkByXLink(XLink xl) {
    XLink threadRoot = XLinks.getThreadRoot(xl);
    Iterator<LocatorForXLink> loci = threadRoot.getLocatorsForXLink();
    LocatorForXLink lfx = null;
    while (loci.hasNext()) {
      lfx = loci.next();
      String role = lfx.getRole();
      if (role == null || role.startsWith("xref-source")) {
        break;
      }
    }
    return lfx;
  }

  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag) throws DatabaseException {
    return getLocatorByURIFragment(db, uri, frag, null);
  }

  /**
   * Get the locator with this URI and fragment. If this fragment does not exist, create it and add it to the uri.
   *
   * @param db       The database to update
   * @param uri      The uri it belongs to
   * @param frag     The fragment. Any case variant of "default" is normalized to "default".
   * @param behavior The behavior to set on a newly created locator (may be null)
   * @return         A Locator
   * @throws DatabaseException If thrown while creating the locator, or multiple locators with the given fragment
   *                           were found.
   */
  public static Locator getLocatorByURIFragment(Database db, URI uri, String frag, @Nullable String behavior) throws DatabaseException {
    if (frag == null)
      throw new DatabaseException("Locator fragment can not be null");
    if ("default".equalsIgnoreCase(frag))
      frag = "default";
    Locator loc = null;
    Iterator<Locator> i = uri.getLocators(Predicates.predicateLocatorFragment(db, frag));
    while (i.hasNext()) {
      Locator aloc = i.next();
      if (!aloc.getFragment().trim().equals(frag.trim()))
        throw new DatabaseException("Cannot create locator fragment '#" + frag + "' because '#" + aloc.getFragment() + "' already exists");
      loc = aloc;
    }
    if (loc == null) {
      loc = Locator.create(db);
      loc.setFragment(frag);
      if (behavior != null)
        loc.setBehavior(behavior);
      loc = loc.insert(db);
      uri.addLocators(loc);
    }
    return loc;
  }

}
