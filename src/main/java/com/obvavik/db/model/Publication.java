package com.obvavik.db.model;

import java.util.Date;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A publication: a root URI whose table of contents is published under an ID, through a
 * "publication" XLink on the root URI. Publications are equal when all their values are.
 */
@NonNullByDefault
public final class Publication {

  private final @Nullable String id;
  private final long hostId;
  private final long rootURIId;
  private final @Nullable Date rootModified;
  private final String title;
  private final long xlinkId;
  private final long defaultGroupId;
  private final @Nullable String type;

  /**
   * @param id the publication ID
   * @param hostId the id of the root URI's host
   * @param rootURIId the id of the root URI
   * @param rootModified when the root URI was modified
   * @param title the title
   * @param xlinkId the id of the publication XLink, -1 for none
   * @param defaultGroupId the id of the default group, -1 for none
   * @param type the publication type
   */
  public Publication(@Nullable String id, long hostId, long rootURIId, @Nullable Date rootModified, String title,
      long xlinkId, long defaultGroupId, @Nullable String type) {
    this.id = id;
    this.hostId = hostId;
    this.rootURIId = rootURIId;
    this.rootModified = rootModified;
    this.title = title;
    this.xlinkId = xlinkId;
    this.defaultGroupId = defaultGroupId;
    this.type = type;
  }

  /**
   * @param xlink the publication XLink: its title is the ID, its type the publication type
   * @param root the root URI
   * @param group the default group
   */
  public Publication(XLink xlink, URI root, Group group) {
    this(xlink.getContentTitle(), id(root.getHost() != null ? root.getHost().getId() : null), id(root.getId()),
        root.getLastModified(), root.getDisplayTitle(), id(xlink.getId()), id(group.getId()), xlink.getType());
  }

  private static long id(@Nullable Long id) {
    return id != null ? id : -1L;
  }

  /** @return the publication ID. */
  public @Nullable String getId() { return this.id; }
  /** @return the id of the root URI's host. */
  public long getHostId() { return this.hostId; }
  /** @return the id of the root URI. */
  public long getRootURIId() { return this.rootURIId; }
  /** @return when the root URI was modified. */
  public @Nullable Date getRootModified() { return this.rootModified; }
  /** @return the title. */
  public String getTitle() { return this.title; }
  /** @return the id of the publication XLink, -1 for none. */
  public long getXLinkId() { return this.xlinkId; }
  /** @return the id of the default group, -1 for none. */
  public long getDefaultGroupId() { return this.defaultGroupId; }
  /** @return the publication type. */
  public @Nullable String getType() { return this.type; }

  /** @return whether the other is a publication with the same values. */
  @Override
  public boolean equals(@Nullable Object o) {
    if (!(o instanceof Publication)) return false;
    Publication p = (Publication) o;
    return Objects.equals(this.id, p.id) && this.hostId == p.hostId && this.rootURIId == p.rootURIId
        && Objects.equals(this.rootModified, p.rootModified) && this.title.equals(p.title) && this.xlinkId == p.xlinkId
        && this.defaultGroupId == p.defaultGroupId && Objects.equals(this.type, p.type);
  }

  /** @return a hash of the ids. */
  @Override
  public int hashCode() {
    return Objects.hash(this.id, this.hostId, this.rootURIId, this.xlinkId);
  }
}
