package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Tells the kind of an XLink from its content role, and finds the root of its thread.
 */
@NonNullByDefault
public final class XLinks {

  private XLinks() {}

  /**
   * Returns the root of the thread of an XLink: the XLink it replies to, followed up to an XLink that
   * replies to nothing but itself.
   *
   * @param xlink The XLink
   * @return the root XLink, the XLink itself when it is a root
   */
  public static XLink getThreadRoot(XLink xlink) {
    Set<XLink> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    XLink current = xlink;
    while (seen.add(current)) {
      XLink parent = null;
      for (Iterator<XLink> i = current.getReplyTos(); i.hasNext() && parent == null;) {
        XLink replyTo = i.next();
        if (replyTo != current) parent = replyTo;
      }
      if (parent == null) break;
      current = parent;
    }
    return current;
  }

  /**
   * Indicates whether an XLink is archived: its content role is "Archive" or starts with "archive-".
   *
   * @param xlink The XLink
   * @return <code>true</code> if archived
   */
  public static boolean isArchived(XLink xlink) {
    String role = xlink.getContentRole();
    return role != null && ("Archive".equals(role) || role.startsWith("archive-"));
  }

  /**
   * Indicates whether an XLink is a comment (possibly archived), including one with no content role.
   *
   * @param xlink The XLink
   * @return <code>true</code> if it is a comment
   */
  public static boolean isComment(XLink xlink) {
    String role = xlink.getContentRole();
    if (role == null || "Archive".equals(role)) return true;
    String base = role.startsWith("archive-") ? role.substring(8) : role;
    return "Comment".equals(base) || "File Attachment".equals(base);
  }

  /**
   * Indicates whether an XLink is a version (or release) of a document, possibly archived.
   *
   * @param xlink The XLink (may be <code>null</code>)
   * @return <code>true</code> if it is a version
   */
  public static boolean isVersion(@Nullable XLink xlink) {
    String role = xlink == null ? null : xlink.getContentRole();
    return role != null && (role.endsWith("Documentation-Version") || role.endsWith("Documentation-Release"));
  }

  /**
   * Indicates whether an XLink is a workflow, possibly archived: a "Workflow" or a release with a status.
   *
   * @param xlink The XLink
   * @return <code>true</code> if it is a workflow
   */
  public static boolean isWorkflow(XLink xlink) {
    String role = xlink.getContentRole();
    return role != null && ("Workflow".equals(role) || "archive-Workflow".equals(role)
        || (role.endsWith("Documentation-Release") && xlink.getStatus() != null));
  }

}
