package com.obvavik.db.model;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The role of a member in a group.
 */
@NonNullByDefault
public enum Role {

  /** May only view. */
  GUEST,

  /** May view and comment. */
  REVIEWER,

  /** May edit. */
  CONTRIBUTOR,

  /** May edit and manage the group. */
  MANAGER,

  /** May edit, manage and approve. */
  APPROVER,

  /** Moderates the group. */
  MODERATOR,

  /** Moderates the group and approves. */
  MODERATOR_AND_APPROVER;

  /** @return the title, e.g. "Moderator and approver". */
  public String title() {
    String words = name().toLowerCase(Locale.ROOT).replace('_', ' ');
    return Character.toUpperCase(words.charAt(0)) + words.substring(1);
  }

  /** @return the attribute value, e.g. "moderator-and-approver". */
  public String attribute() {
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  /**
   * @param attribute an attribute value
   * @return the role with that attribute, or null
   */
  public static @Nullable Role forAttribute(@Nullable String attribute) {
    for (Role role : values()) {
      if (role.attribute().equals(attribute)) return role;
    }
    return null;
  }

  /**
   * Works out the role of a membership: 'a' approver and 'e' manager need an editor, 'g' guest a
   * non-editor; an editor is otherwise a contributor, a non-editor a reviewer.
   *
   * @param flags the editor flags
   * @param editor whether the member may edit
   * @param moderator whether the member moderates the group
   * @return the role, or null if the values do not go together
   */
  public static @Nullable Role forFlagsEditorModerator(@Nullable String flags, boolean editor, boolean moderator) {
    String f = flags == null ? "" : flags;
    boolean approver = f.indexOf('a') != -1;
    boolean manager = f.indexOf('e') != -1;
    boolean guest = f.indexOf('g') != -1;
    if ((approver || manager) && !editor || guest && (editor || moderator)) return null;
    if (moderator) return approver ? MODERATOR_AND_APPROVER : MODERATOR;
    if (approver) return APPROVER;
    if (manager) return MANAGER;
    if (editor) return CONTRIBUTOR;
    return guest ? GUEST : REVIEWER;
  }
}
