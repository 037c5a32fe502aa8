package com.obvavik.base.rule;

import com.obvavik.base.TestWebapp;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Test set-up shared by the rule tests: a local host, the admin and public groups, and helpers
 * making groups with their default folder, members and documents as the server does.
 */
@NonNullByDefault
final class TestRules {

  static final String HOST = "rules-q.local";

  static final String PSML = "application/vnd.obvavik.psml+xml";

  private static @Nullable Database db;

  private TestRules() {
  }

  /**
   * Lazily built once per JVM. synchronized stops two tests from setting up the database twice.
   */
  static synchronized Database db() throws Exception {
    Database d = db;
    if (d == null) {
      TestWebapp.setup();
      d = Database.open();
      HostRule.createHost(d, HOST, false);
      for (String name : new String[] {"admin", "public"}) {
        // admin and public are made without a default folder, and only when missing, so a reused
        // database is not duplicated.
        if (DatabaseQuery.getGroupByName(d, name) == null) group(d, name, null);
      }
      // Stored only after set-up completes, so a failed set-up is retried on the next call.
      db = d;
    }
    return d;
  }

  private static Group group(Database d, String name, @Nullable String flags) throws Exception {
    Group g = Group.create(d);
    g.setName(name);
    g.setFlags(flags);
    return g.insert(d);
  }

  /** A group and its default folder <code>/ps/{name '-'→'/'}/*</code>. */
  static Group group(String name, @Nullable String flags) throws Exception {
    Group g = group(db(), name, flags);
    GroupURIRule.addGroupURIForSchemeHostPortPath(db(), null, List.of(), g, List.of(), "http", HOST, 80,
        "/ps/" + name.replace('-', '/') + "/*", false, true);
    return g;
  }

  static Member member(String username) throws Exception {
    // The email is derived from the username, so usernames must be unique across tests.
    return new Member().set("username", username).set("firstName", "Ann").set("surname", username)
        .set("email", username + "@example.org").insert(db());
  }

  /** A document: its file under the document folder when there is content, and its URI row. */
  static URI doc(String path, @Nullable String type, @Nullable String content) throws Exception {
    if (content != null) {
      // Drops the leading "/ps": "/ps/ruleg/team/a.psml" becomes "ruleg/team/a.psml" under the
      // documents folder.
      File file = new File(TestWebapp.documents(), path.substring(3));
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }
    return URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db(), null, "http", HOST, 80, path, null,
        null, null, type, true);
  }

  /** A comment on the document, or a reply in the thread of another, in the group. */
  static XLink comment(URI uri, Group group, @Nullable Member author, String title, @Nullable Long replyTo) throws Exception {
    XLink xl = XLink.create(db());
    xl.setContentRole("Comment");
    xl.setContentTitle(title);
    xl.setAccepted(true);
    xl.setMember(author);
    xl.setDate(new Date());
    // Groups are added before insert so they are stored with the XLink.
    XLinkRule.addGroups(db(), xl, new String[] {group.getName()});
    xl = xl.insert(db());
    // Attached to the "default" fragment, as a reply when replyTo is not null.
    XLinkRule.addXLink(db(), xl, uri, "default", replyTo);
    return xl;
  }

}
