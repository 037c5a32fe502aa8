package com.obvavik.db.model;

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
 * A link on documents: a comment, task, edit, version, cross-reference or structure, with its
 * contents, replies, locators and groups.
 */
@NonNullByDefault
public class XLink extends Entity<XLink> {

  static final Link REPLIES = Link.many();
  static final Link REPLY_TOS = Link.many().pair(REPLIES);
  static final Link LOCATORS_FOR_XLINK = Link.many();
  static final Link ATTACHED = Link.many();
  static final Link ROOT_URI = Link.one();
  private static final Link CONTENTS = Link.many();
  private static final Link GROUPS_FOR_XLINK = Link.many();
  private static final Link THREAD_END = Link.one();
  private static final Link MEMBER = Link.one();
  private static final Link ASSIGNED_TO = Link.one();
  private static final Link MODIFIED_BY = Link.one();
  private static final Link STATUS_CHANGED_BY = Link.one();

  /**
   * @param db the database
   * @return a new, unstored XLink
   */
  public static XLink create(Database db) {
    return new XLink();
  }

  /** @return the content role, e.g. "Documentation-Note". */
  public @Nullable String getContentRole() { return get("contentRole"); }
  /** @param role the content role */
  public void setContentRole(@Nullable String role) { put("contentRole", role); }
  /** @return the content title. */
  public @Nullable String getContentTitle() { return get("contentTitle"); }
  /** @param title the content title */
  public void setContentTitle(@Nullable String title) { put("contentTitle", title); }
  /** @return the workflow status. */
  public @Nullable String getStatus() { return get("status"); }
  /** @param status the workflow status */
  public void setStatus(@Nullable String status) { put("status", status); }
  /** @return the priority. */
  public @Nullable String getPriority() { return get("priority"); }
  /** @param priority the priority */
  public void setPriority(@Nullable String priority) { put("priority", priority); }
  /** @return the type. */
  public @Nullable String getType() { return get("type"); }
  /** @param type the type */
  public void setType(@Nullable String type) { put("type", type); }
  /** @return the properties, as "key=value|…". */
  public @Nullable String getProperties() { return get("properties"); }
  /** @param properties the properties, as "key=value|…" */
  public void setProperties(@Nullable String properties) { put("properties", properties); }
  /** @return the name of the author. */
  public @Nullable String getAuthorName() { return get("authorName"); }
  /** @param name the name of the author */
  public void setAuthorName(@Nullable String name) { put("authorName", name); }
  /** @return the email of the author. */
  public @Nullable String getAuthorEmail() { return get("authorEmail"); }
  /** @param email the email of the author */
  public void setAuthorEmail(@Nullable String email) { put("authorEmail", email); }
  /** @return the external user id of the author. */
  public @Nullable String getExternalUserId() { return get("externalUserId"); }
  /** @param id the external user id of the author */
  public void setExternalUserId(@Nullable String id) { put("externalUserId", id); }

  /** @return the creation date. */
  public @Nullable Date getDate() { return get("date"); }
  /** @param date the creation date */
  public void setDate(@Nullable Date date) { put("date", date); }
  /** @return the due date. */
  public @Nullable Date getDueDate() { return get("dueDate"); }
  /** @param date the due date */
  public void setDueDate(@Nullable Date date) { put("dueDate", date); }
  /** @return when it was assigned. */
  public @Nullable Date getAssignedDate() { return get("assignedDate"); }
  /** @param date when it was assigned */
  public void setAssignedDate(@Nullable Date date) { put("assignedDate", date); }
  /** @return when it was modified. */
  public @Nullable Date getModifiedDate() { return get("modifiedDate"); }
  /** @param date when it was modified */
  public void setModifiedDate(@Nullable Date date) { put("modifiedDate", date); }
  /** @return when the status changed. */
  public @Nullable Date getStatusChangedDate() { return get("statusChangedDate"); }
  /** @param date when the status changed */
  public void setStatusChangedDate(@Nullable Date date) { put("statusChangedDate", date); }

  /** @return whether it is accepted (visible). */
  public boolean getAccepted() { return Boolean.TRUE.equals(get("accepted")); }
  /** @param accepted whether it is accepted */
  public void setAccepted(@Nullable Boolean accepted) { put("accepted", accepted); }
  /** @return whether only moderators may see it. */
  public boolean getModeratorOnly() { return Boolean.TRUE.equals(get("moderatorOnly")); }
  /** @param only whether only moderators may see it */
  public void setModeratorOnly(@Nullable Boolean only) { put("moderatorOnly", only); }
  /** @return whether only the author may change it. */
  public boolean getAuthorOnly() { return Boolean.TRUE.equals(get("authorOnly")); }
  /** @param only whether only the author may change it */
  public void setAuthorOnly(@Nullable Boolean only) { put("authorOnly", only); }

  /** @return the author. */
  public @Nullable Member getMember() { return ref(MEMBER); }
  /** @param member the author */
  public void setMember(@Nullable Member member) { setRef(MEMBER, member); }
  /** @return the assignee. */
  public @Nullable Member getAssignedTo() { return ref(ASSIGNED_TO); }
  /** @param member the assignee */
  public void setAssignedTo(@Nullable Member member) { setRef(ASSIGNED_TO, member); }
  /** @return who modified it last. */
  public @Nullable Member getModifiedBy() { return ref(MODIFIED_BY); }
  /** @param member who modified it last */
  public void setModifiedBy(@Nullable Member member) { setRef(MODIFIED_BY, member); }
  /** @return who changed the status last. */
  public @Nullable Member getStatusChangedBy() { return ref(STATUS_CHANGED_BY); }
  /** @param member who changed the status last */
  public void setStatusChangedBy(@Nullable Member member) { setRef(STATUS_CHANGED_BY, member); }
  /** @return the latest reply of the thread. */
  public @Nullable XLink getThreadEnd() { return ref(THREAD_END); }
  /** @param end the latest reply of the thread */
  public void setThreadEnd(@Nullable XLink end) { setRef(THREAD_END, end); }
  /** @return the URI whose history this XLink roots. */
  public @Nullable URI getUri() { return ref(ROOT_URI); }

  /** @return the contents. */
  public Iterator<Content> getContents() { return this.<Content>list(CONTENTS).iterator(); }
  /** @return the contents. */
  public Collection<Content> getContentsCol() { return list(CONTENTS); }
  /** @param content a content to add */
  public void addContents(Content content) { add(CONTENTS, content); }

  /** @return the replies. */
  public Iterator<XLink> getReplies() { return this.<XLink>list(REPLIES).iterator(); }
  /** @return a new list of the replies. */
  public Collection<XLink> getRepliesCol() { return list(REPLIES); }
  /** @param reply a reply to add */
  public void addReplies(XLink reply) { add(REPLIES, reply); }
  /** @param reply a reply to remove */
  public void removeReplies(XLink reply) { remove(REPLIES, reply); }
  /** @return the XLinks this replies to. */
  public Iterator<XLink> getReplyTos() { return this.<XLink>list(REPLY_TOS).iterator(); }
  /** @param xlink an XLink this replies to */
  public void addReplyTos(XLink xlink) { add(REPLY_TOS, xlink); }

  /** @return the locator links. */
  public Iterator<LocatorForXLink> getLocatorsForXLink() { return this.<LocatorForXLink>list(LOCATORS_FOR_XLINK).iterator(); }
  /**
   * @param filter the locator links to keep
   * @return the locator links that match
   */
  public Iterator<LocatorForXLink> getLocatorsForXLink(Predicate<? super LocatorForXLink> filter) {
    return this.<LocatorForXLink>list(LOCATORS_FOR_XLINK, filter).iterator();
  }
  /** @return the locator links. */
  public Collection<LocatorForXLink> getLocatorsForXLinkCol() { return list(LOCATORS_FOR_XLINK); }
  /** @param lfx a locator link to add */
  public void addLocatorsForXLink(LocatorForXLink lfx) { add(LOCATORS_FOR_XLINK, lfx); }
  /** @param lfx a locator link to remove */
  public void removeLocatorsForXLink(LocatorForXLink lfx) { remove(LOCATORS_FOR_XLINK, lfx); }

  /** @return the group links. */
  public Iterator<GroupForXLink> getGroupsForXLink() { return this.<GroupForXLink>list(GROUPS_FOR_XLINK).iterator(); }
  /**
   * @param filter the group links to keep
   * @return the group links that match
   */
  public Iterator<GroupForXLink> getGroupsForXLink(Predicate<? super GroupForXLink> filter) {
    return this.<GroupForXLink>list(GROUPS_FOR_XLINK, filter).iterator();
  }
  /** @return the group links. */
  public Collection<GroupForXLink> getGroupsForXLinkCol() { return list(GROUPS_FOR_XLINK); }
  /** @param gfx a group link to add */
  public void addGroupsForXLink(GroupForXLink gfx) { add(GROUPS_FOR_XLINK, gfx); }
  /** @param gfx a group link to remove */
  public void removeGroupsForXLink(GroupForXLink gfx) { remove(GROUPS_FOR_XLINK, gfx); }

  /** @return the links to the XLinks attached to this one. */
  public Collection<XLinkForAttachedXLink> getAttached() { return list(ATTACHED); }
  /** @param attached a link to an attached XLink */
  public void addAttached(XLinkForAttachedXLink attached) { add(ATTACHED, attached); }
}
