package com.obvavik.db.model;

import java.util.Date;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;
import com.obvavik.db.Link;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The membership of a member in a group, with its notification, listing and editor settings.
 */
@NonNullByDefault
public class MemberForGroup extends Entity<MemberForGroup> {

  private static final Link GROUP = Link.one().pair(Group.MEMBERS_FOR_GROUP);
  private static final Link MEMBER = Link.one().pair(Member.GROUPS_FOR_MEMBER);
  private static final Link DETAILS = Link.one();

  /**
   * @param db the database
   * @return a new, unstored membership
   */
  public static MemberForGroup create(Database db) {
    return new MemberForGroup();
  }

  /** @return the group. */
  public Group getGroup() { return ref(GROUP); }
  /** @return the member. */
  public Member getMember() { return ref(MEMBER); }
  /** @param member the member */
  public void setMember(@Nullable Member member) { setRef(MEMBER, member); }
  /** @return the notification: Immediate, Daily, Weekly, Essential or None. */
  public @Nullable String getNotification() { return get("notification"); }
  /** @param notification the notification */
  public void setNotification(@Nullable String notification) { put("notification", notification); }
  /** @return whether the member is listed, or null. */
  public @Nullable Boolean getListed() { return get("listed"); }
  /** @param listed whether the member is listed */
  public void setListed(@Nullable Boolean listed) { put("listed", listed); }
  /** @return whether the member may edit, or null. */
  public @Nullable Boolean getEditor() { return get("editor"); }
  /** @param editor whether the member may edit */
  public void setEditor(@Nullable Boolean editor) { put("editor", editor); }
  /** @return the editor flags (d disabled, n invited, s self-invited, m moderated, e manager). */
  public @Nullable String getEditorFlags() { return get("editorFlags"); }
  /** @param flags the editor flags */
  public void setEditorFlags(@Nullable String flags) { put("editorFlags", flags); }
  /** @return TRUE if the member moderates the group, otherwise null. */
  public @Nullable Boolean getModerator() { return get("moderator"); }
  /** @return when it was inserted. */
  public @Nullable Date getCreated() { return created(); }
  /** @return the member details. */
  public @Nullable MemberGroupDetails getMemberGroupDetails() { return ref(DETAILS); }
  /** @param details the member details */
  public void setMemberGroupDetails(@Nullable MemberGroupDetails details) { setRef(DETAILS, details); }
}
