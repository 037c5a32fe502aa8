package com.obvavik.db.model;

import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The link from an XLink to an XLink attached to it, e.g. a version to its publication.
 */
@NonNullByDefault
public class XLinkForAttachedXLink extends Entity<XLinkForAttachedXLink> {

  private static final Link XLINK = Link.one().pair(XLink.ATTACHED);
  private static final Link ATTACHED_XLINK = Link.one();

  /** @return the XLink with the attachment. */
  public @Nullable XLink getXLink() { return ref(XLINK); }
  /** @param xlink the XLink with the attachment */
  public void setXLink(@Nullable XLink xlink) { setRef(XLINK, xlink); }
  /** @return the attached XLink. */
  public @Nullable XLink getAttachedXLink() { return ref(ATTACHED_XLINK); }
  /** @param xlink the attached XLink */
  public void setAttachedXLink(@Nullable XLink xlink) { setRef(ATTACHED_XLINK, xlink); }
}
