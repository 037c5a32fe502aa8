package com.obvavik.db.model;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.function.Predicate;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A document, folder or external URL, known by scheme, host, port and path.
 */
@NonNullByDefault
public class URI extends Entity<URI> {

  static final Link LOCATORS = Link.many();
  private static final Link XLINK = Link.one().pair(XLink.ROOT_URI);
  private static final Link HOST = Link.one();
  private static final Link GROUP_URIS = Link.many();

  /**
   * @param db the database
   * @return a new, unstored URI
   */
  public static URI create(Database db) {
    return new URI();
  }

  /** @return the scheme. */
  public @Nullable String getScheme() { return get("scheme"); }
  /** @param scheme the scheme */
  public void setScheme(@Nullable String scheme) { put("scheme", scheme); }
  /** @return the host. */
  public @Nullable Host getHost() { return ref(HOST); }
  /** @param host the host */
  public void setHost(@Nullable Host host) { setRef(HOST, host); }
  /** @return the port, or null for the scheme's default. */
  public @Nullable Integer getPort() { return get("port"); }
  /** @param port the port */
  public void setPort(@Nullable Integer port) { put("port", port); }
  /** @return the path, URL-encoded. */
  public String getPath() { return get("path"); }
  /** @param path the path, URL-encoded */
  public void setPath(String path) { put("path", path); }
  /** @return the media type, or "folder". */
  public @Nullable String getType() { return get("type"); }
  /** @param type the media type, or "folder" */
  public void setType(@Nullable String type) { put("type", type); }
  /** @return the behavior, as dash-separated parts. */
  public @Nullable String getBehavior() { return get("behavior"); }
  /** @param behavior the behavior */
  public void setBehavior(@Nullable String behavior) { put("behavior", behavior); }
  /** @return the title given by a user. */
  public @Nullable String getUserTitle() { return get("userTitle"); }
  /** @param title the title given by a user */
  public void setUserTitle(@Nullable String title) { put("userTitle", title); }
  /** @return the description. */
  public @Nullable String getDescription() { return get("description"); }
  /** @param description the description */
  public void setDescription(@Nullable String description) { put("description", description); }
  /** @return the document ID. */
  public @Nullable String getDocID() { return get("docID"); }
  /** @param docid the document ID */
  public void setDocID(@Nullable String docid) { put("docID", docid); }
  /** @return the labels, comma-separated. */
  public @Nullable String getLabels() { return get("labels"); }
  /** @param labels the labels, comma-separated */
  public void setLabels(@Nullable String labels) { put("labels", labels); }
  /** @return the size in bytes. */
  public @Nullable Long getSize() { return get("size"); }
  /** @return whether an external URL is archived, or null if unknown. */
  public @Nullable Boolean getArchived() { return get("archived"); }
  /** @return when it was last modified. */
  public @Nullable Date getLastModified() { return get("lastModified"); }
  /** @param date when it was last modified */
  public void setLastModified(@Nullable Date date) { put("lastModified", date); }
  /** @return when it was inserted. */
  public @Nullable Date getDateCreated() { return created(); }

  /** @return whether it is on an external host. */
  public boolean getExternal() { Host host = getHost(); return host != null && host.isExternal(); }
  /** @return whether it is archived. */
  public boolean isArchived() { return Boolean.TRUE.equals(getArchived()); }
  /** @return whether it is a folder. */
  public boolean isFolder() { return "folder".equals(getType()); }

  /** @return the path, URL-decoded. */
  public String getDecodedPath() {
    try {
      return URLDecoder.decode(getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return getPath();
    }
  }

  /** @return the user title, or else the decoded file name. */
  public String getDisplayTitle() {
    String title = getUserTitle();
    if (title != null && !title.isBlank()) return title;
    String path = getDecodedPath();
    String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    name = name.substring(name.lastIndexOf('/') + 1);
    return name.isEmpty() ? path : name;
  }

  /** @return the root history XLink. */
  public @Nullable XLink getXLink() { return ref(XLINK); }
  /** @param xlink the root history XLink */
  public void setXLink(@Nullable XLink xlink) { setRef(XLINK, xlink); }

  /** @return the locators. */
  public Iterator<Locator> getLocators() { return this.<Locator>list(LOCATORS).iterator(); }
  /**
   * @param filter the locators to keep
   * @return the locators that match
   */
  public Iterator<Locator> getLocators(Predicate<? super Locator> filter) { return this.<Locator>list(LOCATORS, filter).iterator(); }
  /** @return the locators. */
  public Collection<Locator> getLocatorsCol() { return list(LOCATORS); }
  /**
   * @param filter the locators to keep
   * @return the locators that match
   */
  public Collection<Locator> getLocatorsCol(Predicate<? super Locator> filter) { return list(LOCATORS, filter); }
  /** @param locator a locator to add */
  public void addLocators(Locator locator) { add(LOCATORS, locator); }
  /** @param locator a locator to remove */
  public void removeLocators(Locator locator) { remove(LOCATORS, locator); }

  /** @return the group URIs that include it. */
  public Iterator<GroupURI> getGroupURIs() { return this.<GroupURI>list(GROUP_URIS).iterator(); }
  /** @return the group URIs that include it. */
  public Collection<GroupURI> getGroupURIsCol() { return list(GROUP_URIS); }
  /** @param guri a group URI that includes it */
  public void addGroupURIs(GroupURI guri) { add(GROUP_URIS, guri); }
  /** @param guri a group URI that no longer includes it */
  public void removeGroupURIs(GroupURI guri) { remove(GROUP_URIS, guri); }
}
