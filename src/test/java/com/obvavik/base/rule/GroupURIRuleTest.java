/*
 * Exercises shared folders against the shared test database, with each step relying on the ones
 * before it. Two documents are created under one group's default folder, and then a recursive and
 * a single-level shared folder are added for a guest group. The test checks which documents each
 * folder links, which groups share, own and display it, and which folder records and directories
 * are made. It ends by deleting the shared folder and checking that its documents, subfolder
 * records, files and group links are all gone.
 */
package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.HOST;
import static com.obvavik.base.rule.TestRules.PSML;
import static com.obvavik.base.rule.TestRules.doc;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Shared folders: matching documents, the groups sharing them, folder records on disk and deletion.
 */
class GroupURIRuleTest {

  /**
   * Reduces URIs to their paths so that results compare in order against plain string lists.
   */
  private static List<String> paths(Collection<URI> uris) {
    return uris.stream().map(URI::getPath).collect(Collectors.toList());
  }

  @Test
  void sharesFolders() throws Exception {
    Database db = TestRules.db();
    Group owner = TestRules.group("ruleg", null);
    Group guest = TestRules.group("ruleg2", null);
    Group pub = DatabaseQuery.getGroupByName(db, "public");
    Member m = TestRules.member("ann-g");
    URI a = doc("/ps/ruleg/team/a.psml", PSML, "<document/>");
    URI b = doc("/ps/ruleg/team/d/b.psml", PSML, "<document/>");
    // The shared folder is added after both documents exist, so the rule itself must link
    // documents already stored, not only those made later.
    GroupURI team = GroupURIRule.addGroupURIForSchemeHostPortPath(db, pub, List.of(), guest, List.of(), "http", HOST, 80,
        "/ps/ruleg/team/*", true, false);
    GroupURI dir = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), guest, List.of(), "http", HOST, 80,
        "/ps/ruleg/team/", false, false);
    // documents made before are linked: all below for "/*", the direct children for "/"
    assertTrue(a.getGroupURIsCol().contains(team) && b.getGroupURIsCol().contains(team));
    // The "/" pattern reaches only direct children: a.psml sits in team/, while b.psml is one
    // level deeper in team/d/.
    assertEquals(List.of(a), DatabaseQuery.getURIsByGroupURI(db, dir));
    // The expected order is guest then public, although public was passed to the rule first.
    assertEquals(List.of(guest, pub), team.getGroupsCol());
    assertTrue(GroupURIRule.belongsToGroup(team, "public"));
    // owners and display groups
    assertSame(owner, GroupURIRule.getDefaultGroup(db, team));
    assertSame(guest, GroupURIRule.getGroupForGroupURI(db, team.getId(), new UserDetails.Builder().build()));
    URL url = new URL("http://rules-q.local/ps/ruleg/team/a.psml");
    Collection<GroupURIForGroup> folders = GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, true);
    assertEquals(List.of(guest, pub, owner), folders.stream().map(GroupURIForGroup::getGroup).collect(Collectors.toList()));
    // Passing false yields four records instead of the three returned with true, so the flag
    // filters at least one out.
    assertEquals(4, GroupURIForGroupRule.getGroupURIForGroupsForURL(db, url, false).size());
    assertSame(owner, GroupURIForGroupRule.getDefaultGroupForGroupURIs(folders));
    // folder records and folders on disk
    assertEquals(List.of("/ps/ruleg/team"), paths(GroupURIRule.checkForFolderURIs(team, m, db)));
    File folder = new File(TestWebapp.documents(), "ruleg/team");
    assertTrue(folder.isDirectory());
    assertTrue(GroupURIRule.isShared(db, team));
    // A path below the shared folder resolves to that folder as its shared ancestor.
    assertSame(team, GroupURIRule.getSharedAncestorOrDescendant("http", HOST, 80, "/ps/ruleg/team/d", false, db));
    // Missing parent folder records are created and returned deepest first, "d/e" before "d"; the
    // existing team record is not repeated.
    assertEquals(List.of("/ps/ruleg/team/d/e", "/ps/ruleg/team/d"),
        paths(URIRule.ensureFolderURIsExist(db, m, "http", HOST, 80, "/ps/ruleg/team/d/e/c.psml")));
    // deleting the shared folder deletes its documents and files
    GroupURIRule.deleteGroupURI(team, guest, db);
    assertNull(DatabaseQuery.getURIById(db, a.getId()));
    // The subfolder record made by ensureFolderURIsExist is removed together with the folder.
    assertNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", HOST, 80, "/ps/ruleg/team/d"));
    assertFalse(folder.exists());
    // Deletion detaches the folder from both sharing groups, not only from the guest passed in.
    assertFalse(guest.getGroupURIsCol().contains(team) || pub.getGroupURIsCol().contains(team));
  }

}
