package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A comment thread, read from its root comment: the accepted replies, the draft reply and where it is.
 */
@NonNullByDefault
public final class Discussion {

  private final XLink root;
  private final List<XLink> replies = new ArrayList<>();
  private @Nullable XLink draft;
  private @Nullable Locator locator;

  /**
   * @param root the root comment of the thread
   */
  public Discussion(XLink root) {
    this.root = root;
    List<XLink> all = new ArrayList<>(root.getRepliesCol());
    all.remove(root);
    all.sort(Comparator.comparing(XLink::getId, Comparator.nullsLast(Comparator.naturalOrder())));
    for (XLink reply : all) {
      if (reply.getAccepted()) this.replies.add(reply);
      else this.draft = reply;
    }
    for (Iterator<LocatorForXLink> i = root.getLocatorsForXLink(); i.hasNext() && this.locator == null;) {
      LocatorForXLink lfx = i.next();
      if (lfx.getRole() == null || lfx.getRole().startsWith("xref-source")) this.locator = lfx.getLocator();
    }
  }

  /** @return the id of the root comment. */
  public @Nullable Long getThreadID() { return this.root.getId(); }
  /** @return the title of the root comment. */
  public @Nullable String getTitle() { return this.root.getContentTitle(); }
  /** @return the root comment. */
  public XLink getRootComment() { return this.root; }
  /** @return the accepted replies, oldest first. */
  public List<XLink> getReplies() { return new ArrayList<>(this.replies); }
  /** @return the number of accepted replies. */
  public Integer getReplyCount() { return this.replies.size(); }
  /** @return the latest accepted reply, or null. */
  public @Nullable XLink getLastReply() { return this.replies.isEmpty() ? null : this.replies.get(this.replies.size() - 1); }
  /** @return the latest reply not accepted yet, or null. */
  public @Nullable XLink getDraftReply() { return this.draft; }
  /** @return the id of the latest comment. */
  public @Nullable Long getLastCommentID() { XLink last = getLastReply(); return last != null ? last.getId() : this.root.getId(); }
  /** @return the date of the latest comment. */
  public @Nullable Date getLastCommentDate() { XLink last = getLastReply(); return last != null ? last.getDate() : this.root.getDate(); }
  /** @return the locator the thread is on, or null. */
  public @Nullable Locator getLocator() { return this.locator; }
  /** @return the URI the thread is on, or null. */
  public @Nullable URI getUri() { return this.locator != null ? this.locator.getURI() : this.root.getUri(); }
}
