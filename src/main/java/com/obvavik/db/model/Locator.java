package com.obvavik.db.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A fragment of a URI that XLinks point at.
 */
@NonNullByDefault
public class Locator extends Entity<Locator> {

  static final Link XLINKS_FOR_LOCATOR = Link.many();
  private static final Link ON_URI = Link.one().pair(URI.LOCATORS);
  private static final Link PUBLICATIONS = Link.many();

  /**
   * @param db the database
   * @return a new, unstored locator
   */
  public static Locator create(Database db) {
    return new Locator();
  }

  /** @return the fragment ID. */
  public String getFragment() { return get("fragment"); }
  /** @param fragment the fragment ID */
  public void setFragment(String fragment) { put("fragment", fragment); }
  /** @param behavior the behavior */
  public void setBehavior(@Nullable String behavior) { put("behavior", behavior); }
  /** @return the URI it belongs to. */
  public @Nullable URI getURI() { return ref(ON_URI); }

  /** @return the XLink links. */
  public Iterator<LocatorForXLink> getXLinksForLocator() { return this.<LocatorForXLink>list(XLINKS_FOR_LOCATOR).iterator(); }
  /**
   * @param filter a {@code Predicate} of the XLink links to keep
   * @return the XLink links that match
   */
  @SuppressWarnings("unchecked")
  public Iterator<LocatorForXLink> getXLinksForLocator(Object filter) {
    return this.<LocatorForXLink>list(XLINKS_FOR_LOCATOR, (Predicate<? super LocatorForXLink>) filter).iterator();
  }
  /** @param lfx an XLink link to add */
  public void addXLinksForLocator(LocatorForXLink lfx) { add(XLINKS_FOR_LOCATOR, lfx); }
  /** @param lfx an XLink link to remove */
  public void removeXLinksForLocator(LocatorForXLink lfx) { remove(XLINKS_FOR_LOCATOR, lfx); }

  /** @return the publication XLinks whose table of contents include it. */
  public Collection<XLink> getPublications() { return list(PUBLICATIONS); }
  /**
   * @param xlink a publication XLink
   * @return true if it was not there yet
   */
  public boolean addPublications(XLink xlink) { return add(PUBLICATIONS, xlink); }
  /**
   * @param xlink a publication XLink
   * @return true if it was there
   */
  public boolean removePublications(XLink xlink) { return remove(PUBLICATIONS, xlink); }
}
