package com.obvavik.base.document;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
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
 * Test set-up shared by the document tests: the admin and public groups, a group "docsk" with its default folder, a member,
 * and helpers that make PSML documents (file and URI row) and their edits in the store.
 */
@NonNullByDefault
final class TestDocuments {

  static final String HOST = "docs-k.local";

  static final String GROUP = "docsk";

  static final String PSML = "application/vnd.obvavik.psml+xml";

  private static @Nullable Database db;

  private static @Nullable Group group;

  private static @Nullable GroupURI guri;

  private static @Nullable Member author;

  private TestDocuments() {
  }

  static synchronized Database db() throws Exception {
    Database d = db;
    if (d == null) {
      TestWebapp.setup();
      d = Database.open();
      for (String name : new String[] {"admin", "public"}) {
        if (DatabaseQuery.getGroupByName(d, name) == null) Group.create(d).set("name", name).insert(d);
      }
      HostRule.createHost(d, HOST, false);
      Group g = Group.create(d);
      g.setName(GROUP);
      group = g.insert(d);
      guri = GroupURIRule.addGroupURIForSchemeHostPortPath(d, null, List.of(), group, List.of(), "http", HOST, 80,
          "/ps/" + GROUP + "/*", false, true);
      author = new Member().set("firstName", "Ann").set("surname", "Lee").set("username", "ann-docsk").insert(d);
      db = d;
    }
    return d;
  }

  static Group group() throws Exception {
    db();
    return group;
  }

  static Member author() throws Exception {
    db();
    return author;
  }

  /** Writes the document file and makes its URI row. */
  static URI document(String name, String type, String content) throws Exception {
    Database d = db();
    File file = new File(TestWebapp.documents(), GROUP + "/" + name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    return URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(d, null, "http", HOST, 80,
        "/ps/" + GROUP + "/" + name, null, null, null, type, null, true, List.of(guri));
  }

  /** Stores an edit of a fragment made some seconds after now. */
  static XLink edit(URI uri, String fragment, String content, int seconds) throws Exception {
    return XLinkRule.createEditXLink(uri, fragment, "Edit", "Documentation", null, true, group(), null, null, content,
        PSML, new Date(System.currentTimeMillis() + seconds * 1000L), author(), db());
  }

}
