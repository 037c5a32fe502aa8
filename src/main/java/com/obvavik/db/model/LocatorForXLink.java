package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The link between an XLink and a locator, with the role, title and label of the link.
 */
@NonNullByDefault
public class LocatorForXLink extends Entity<LocatorForXLink> {

  private static final Link XLINK = Link.one().pair(XLink.LOCATORS_FOR_XLINK);
  private static final Link LOCATOR = Link.one().pair(Locator.XLINKS_FOR_LOCATOR);

  /**
   * @param db the database
   * @return a new, unstored link
   */
  public static LocatorForXLink create(Database db) {
    return new LocatorForXLink();
  }

  /** @return the XLink. */
  public @Nullable XLink getXLink() { return ref(XLINK); }
  /** @param xlink the XLink */
  public void setXLink(@Nullable XLink xlink) { setRef(XLINK, xlink); }
  /** @return the locator. */
  public @Nullable Locator getLocator() { return ref(LOCATOR); }
  /** @return the role, e.g. "xref-source". */
  public @Nullable String getRole() { return get("role"); }
  /** @param role the role */
  public void setRole(@Nullable String role) { put("role", role); }
  /** @return the title. */
  public @Nullable String getTitle() { return get("title"); }
  /** @param title the title */
  public void setTitle(@Nullable String title) { put("title", title); }
  /** @return the label, the cross-reference type. */
  public @Nullable String getLabel() { return get("label"); }
  /** @param label the label */
  public void setLabel(@Nullable String label) { put("label", label); }
}
