/*
 * Tests GroupRule's static helpers against one shared database: building a member's personal
 * project and home group, seeding template documents, making missing parent projects, deleting a
 * group with everything linked to it, parsing names and flags, looking up and filtering groups,
 * and checking access. The servlet prefix and site address globals are set first because the
 * expected URI paths and the home folder URL depend on them. The paths, join and link helpers make
 * the assertions and fixtures short.
 */
package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.HOST;
import static com.obvavik.base.rule.TestRules.PSML;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Group rules: personal spaces, seeding, parent projects, deletion, names, look-ups and access.
 */
class GroupRuleTest {

  private static Database db;

  @BeforeAll
  static void setup() throws Exception {
    db = TestRules.db();
    TestWebapp.setGlobal("servletPrefix", "/ps/servlet");
    TestWebapp.setGlobal("webSiteAddress", HOST);
  }

  @AfterAll
  static void reset() throws Exception {
    TestWebapp.setGlobal("servletPrefix", null);
    TestWebapp.setGlobal("webSiteAddress", null);
  }

  /**
   * Paths are sorted so that assertions don't depend on the order of the collection.
   */
  private static List<String> paths(Group g) {
    return g.getGroupURIsCol().stream().map(GroupURI::getPath).sorted().toList();
  }

  /**
   * The membership is attached to the group before it is inserted, so the group's collection holds
   * it as well.
   */
  private static MemberForGroup join(Member m, Group g) throws Exception {
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(m);
    g.addMembersForGroup(mfg);
    return mfg.insert(db);
  }

  /**
   * Makes sub a member group of main, which is the direction that isSubGroup and the deletion test
   * rely on.
   */
  private static GroupForGroup link(Group main, Group sub) throws Exception {
    GroupForGroup gfg = new GroupForGroup();
    gfg.setGroup(main);
    gfg.setMemberGroup(sub);
    return gfg.insert(db);
  }

  @Test
  void buildsPersonalSpaces() throws Exception {
    Member m = TestRules.member("gr-ann");
    Group members = GroupRule.getMemberProject(db);
    // A second call returns the same object, not a new group.
    assertSame(members, GroupRule.getMemberProject(db));
    assertEquals(List.of("member", "fn", "/ps/member/%"), List.of(members.getName(), members.getFlags(), paths(members).get(0)));
    // The personal project's folder path contains the member's id.
    Group project = GroupRule.createMemberPersonalProject(db, m, members);
    assertEquals(List.of("/ps/member/" + m.getId() + "/%"), paths(project));
    Group home = GroupRule.createMemberPersonalGroup(db, m, project, "public");
    // A second home group for the same member is not made, and null is returned.
    assertNull(GroupRule.createMemberPersonalGroup(db, m, project, null));
    assertSame(home, GroupRule.getMemberPersonalGroup(db, m));
    // With public access the home group's flags are "nea".
    assertEquals(List.of("member-" + m.getId() + "-home", "nea"), List.of(home.getName(), home.getFlags()));
    assertEquals(List.of("/ps/member/" + m.getId() + "/home/*", "/ps/servlet/com.obvavik.general/" + home.getId() + "/*"),
        paths(home));
    // The member gets two memberships, in the personal project and in the home group, both with
    // editor flags "e".
    assertEquals(List.of("e", "e"), m.getGroupsForMemberCol().stream().map(MemberForGroup::getEditorFlags).toList());
    // the home folder is a document of the home group, with its creation in the history
    String url = "http://" + HOST + "/ps/member/" + m.getId() + "/home";
    // Making the home group also made a folder URI at its path, linked to the member.
    URI folder = URIRule.getURIByURL(db, new URL(url));
    assertEquals("folder", folder.getType());
    assertSame(m, folder.getXLink().getMember());
    URI doc = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null,
        new URL(url + "/notes.psml"), null, null, null, null, PSML);
    // A document created inside the home folder has the home group as its default group.
    assertSame(home, URIRule.getDefaultGroupForURI(doc));
  }

  @Test
  void seedsNewGroupsWithTemplateDocuments() throws Exception {
    Member author = TestRules.member("gr-seed");
    Group g = TestRules.group("grs", null);
    // Only one template document is expected for a new group.
    Collection<URI> uris = GroupRule.createDefaultDocuments(g, author, db);
    assertEquals(1, uris.size());
    URI welcome = uris.iterator().next();
    // The document sits under the group's default path.
    assertEquals(List.of("/ps/grs/welcome.psml", "Welcome", PSML), List.of(welcome.getPath(), welcome.getUserTitle(),
        welcome.getType()));
    // The template content is stored in the database.
    assertTrue(welcome.getXLink().getContentsCol().iterator().next().getData().contains("<heading level=\"1\">Welcome"));
    // Nothing is written to the documents folder.
    assertFalse(new File(TestWebapp.documents(), "grs/welcome.psml").exists());
    // seeding again would make the same document twice
    assertTrue(assertThrows(FoundationException.class, () -> GroupRule.createDefaultDocuments(g, author, db)).getMessage()
        .endsWith("already exists"));
  }

  @Test
  void makesMissingParentProjects() throws Exception {
    Group g = TestRules.group("grp", null);
    GroupRule.ensureParentProjectsExist("gra-b-c", g, db);
    // A name that starts with archive makes the archive projects, each with flags "df", and
    // archive-grp takes grp as its owner directory.
    GroupRule.ensureParentProjectsExist("archive-grp-x", g, db);
    Group a = DatabaseQuery.getGroupByName(db, "gra");
    Group ab = DatabaseQuery.getGroupByName(db, "gra-b");
    Group arch = DatabaseQuery.getGroupByName(db, "archive-grp");
    assertEquals(List.of("f", "gra", "f", "gra-b", "df", "grp"), List.of(a.getFlags(), a.getOwnerDirectory(),
        ab.getFlags(), ab.getOwnerDirectory(), arch.getFlags(), arch.getOwnerDirectory()));
    assertEquals(List.of("/ps/gra/b/%", "/ps/archive/grp/%"), List.of(paths(ab).get(0), paths(arch).get(0)));
    assertEquals("df", DatabaseQuery.getGroupByName(db, "archive").getFlags());
    assertNull(DatabaseQuery.getGroupByName(db, "gra-b-c"));
  }

  @Test
  void deletesGroupsAndTheirLinks() throws Exception {
    Group g = TestRules.group("grd", null);
    Group other = TestRules.group("grd2", null);
    GroupURI own = GroupURIRule.getDefaultGroupURI(g);
    GroupURI shared = GroupURIRule.getDefaultGroupURI(other);
    // other's folder URI is also attached to g, so deleting g must leave that shared URI with
    // other.
    GroupURIRule.addGroupURIToGroup(g, shared, false, db);
    URI doc = TestRules.doc("/ps/grd/a.psml", PSML, "<document level='portable'/>");
    Member m = TestRules.member("gr-del");
    join(m, g);
    link(g, other);
    // Links in both directions, so deletion must remove g both as a main group and as a subgroup.
    link(other, g);
    Properties props = new Properties();
    props.setProperty("a", "b");
    GroupProperties.set(db, g, props);
    GroupForXLink gfx = GroupForXLink.create(db);
    gfx.setGroup(g);
    gfx.insert(db);
    GroupRule.deleteGroup(db, g);
    // Committing a new Transaction makes the queued deletions visible to the queries below.
    new Transaction(db).commit();
    assertNull(DatabaseQuery.getGroupByName(db, "grd"));
    assertNull(DatabaseQuery.getGroupURIById(db, own.getId()));
    // Documents under the group's folder are deleted, and the folder itself is removed from disk.
    assertNull(DatabaseQuery.getURIById(db, doc.getId()));
    assertFalse(new File(TestWebapp.documents(), "grd").exists());
    assertEquals(List.of(other), shared.getGroupsCol());
    assertTrue(m.getGroupsForMemberCol().isEmpty());
    // Both link rows are gone, checked from other's side and by subgroup query.
    assertTrue(other.getMemberGroups().isEmpty());
    assertTrue(DatabaseQuery.getGroupForGroupsBySubGroup(db, other.getId()).isEmpty());
    assertTrue(DatabaseQuery.getGroupForXLinksByGroup(db, g).isEmpty());
    // The in-memory group also loses its default locator.
    assertNull(g.getDefaultLocator());
  }

  @Test
  void tellsGroupNamesAndKinds() throws Exception {
    for (String ok : List.of("ab", "a1-b_c~d", "foo-admin")) assertTrue(GroupRule.isValidGroupName(ok), ok);
    // The rejected names are: one character, a leading digit, an upper-case letter, the reserved
    // admin, a member- prefix, a doubled hyphen, a -silent suffix and a space, while foo-admin
    // above shows that admin is reserved only as the whole name.
    for (String bad : List.of("a", "1a", "Ab", "admin", "member-x", "a--b", "a-silent", "a b")) {
      assertFalse(GroupRule.isValidGroupName(bad), bad);
    }
    // For a-b-c the top project is the first segment and the parent is everything before the last
    // hyphen.
    assertEquals(List.of("a", "a-b"), List.of(GroupRule.getTopProjectName("a-b-c"), GroupRule.getParentProjectName("a-b-c")));
    assertNull(GroupRule.getParentProjectName("a"));
    Group g = new Group().set("name", "gra-b").set("ownerDirectory", "tpl").set("flags", "pge");
    Group p = new Group().set("name", "gra").set("ownerDirectory", "tpl").set("flags", "fd");
    // Hyphens in the name become path segments under /ps/, and the path ends with a slash.
    assertEquals("/ps/gra/b/", GroupRule.getDefaultPath(g));
    // A non-project takes its template from ownerDirectory, while the project p gives its own name
    // although ownerDirectory is tpl.
    assertEquals(List.of("tpl", "gra"), List.of(GroupRule.getTemplate(g), GroupRule.getTemplate(p)));
    // 'f' is what makes p a project and 'd' is what marks it archived, while g's flags give
    // neither.
    assertEquals(List.of(false, false, true, true), List.of(GroupRule.isProject(g), GroupRule.isArchived(g),
        GroupRule.isProject(p), GroupRule.isArchived(p)));
    // p, with only 'f' and 'd', still needs e-mail moderation but not moderation.
    assertEquals(List.of(true, true, false, true), List.of(GroupRule.moderationRequired(g),
        GroupRule.emailModerationRequired(g), GroupRule.moderationRequired(p), GroupRule.emailModerationRequired(p)));
    assertEquals(List.of(true, false), List.of(GroupRule.isPersonalGroup("member-3-home"), GroupRule.isPersonalGroup("members")));
  }

  @Test
  void looksUpAndFiltersGroups() throws Exception {
    Group admin = DatabaseQuery.getGroupByName(db, "admin");
    Group pub = GroupRule.getPublicGroup(db);
    Group a = TestRules.group("grl", "p");
    Group b = TestRules.group("grl-b", null);
    Group t = TestRules.group("grl-t", null);
    link(a, b);
    // Look-up by name ignores case, and a numeric string is looked up as an id.
    assertSame(a, GroupRule.getGroup(db, "GRL"));
    assertSame(a, GroupRule.getGroup(db, a.getId().toString()));
    // Empty names are skipped and the input order is kept.
    assertEquals(List.of(a, b), GroupRule.getGroupsByNames(db, List.of("grl", "", "grl-b")));
    assertThrows(DatabaseException.class, () -> GroupRule.getGroupsByNames(db, List.of("grl-none")));
    URI doc = TestRules.doc("/ps/grl/b/x.psml", PSML, null);
    // With no current group, the edit group comes from the document's folder, here grl-b.
    assertSame(b, GroupRule.getEditGroup(db, null, doc));
    assertSame(a, GroupRule.getEditGroup(db, a, doc));
    URI ext = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, new URL("http://ext-r.example/"), null, null,
        null, null, null, true);
    // A URI outside every group folder leaves only the public group as an edit group.
    assertEquals(List.of(pub), GroupRule.getEditGroups(db, a, ext));
    // filters
    List<Group> all = List.of(admin, pub, a, b, t);
    assertEquals(List.of(pub, a, b, t), GroupRule.removeAdminGroup(all));
    // Keeps a, made with flag "p", and t, which is in the given list.
    assertEquals(List.of(a, t), GroupRule.removeOtherNonPublicGroups(all, List.of(t)));
    assertEquals(List.of(pub, b), GroupRule.removeAdminOtherGroups(all, List.of(a, t)));
    // Keeps the given group a together with its subgroup b.
    assertEquals(List.of(a, b), GroupRule.removeNonURIGroupsSubgroups(all, List.of(a), null));
    // Only names under the grl- prefix pass, so grl itself and grlx-c are dropped.
    assertEquals(List.of("grl-b"), GroupRule.removeNonProjectGroupNames(List.of("grl", "grl-b", "grlx-c"), "grl"));
    // isSubGroup follows link direction, and a first list with an extra group does not count as
    // different.
    assertEquals(List.of(true, false, false, true), List.of(GroupRule.isSubGroup(List.of(a), b), GroupRule.isSubGroup(List.of(b), a),
        GroupRule.areGroupsDifferent(List.of(a, pub), List.of(a)), GroupRule.areGroupsDifferent(List.of(a), List.of(b))));
  }

  @Test
  void checksGroupAccessAndPolicies() throws Exception {
    Group g = TestRules.group("grx", null);
    Group open = TestRules.group("grx-open", "p");
    // A user with flags on grx has access, an empty Permissions object only reaches the group made
    // with flag "p", and admin flags reach grx as well.
    UserDetails member = new UserDetails.Builder().setFlags("grx", "c").build();
    UserDetails admin = new UserDetails.Builder().setFlags("admin", "").build();
    assertEquals(List.of(true, true, false, true), List.of(GroupRule.userHasAccess(g, member),
        GroupRule.userHasAccess(open, new Permissions()), GroupRule.userHasAccess(g, new Permissions()),
        GroupRule.userHasAccess(g, admin)));
    assertFalse(GroupRule.hasModerator(g, db));
    MemberForGroup mod = join(TestRules.member("gr-mod"), g);
    mod.set("moderator", true);
    assertTrue(GroupRule.hasModerator(g, db));
    // Editor flags "d" on the same membership make the group count as having no moderator again.
    mod.setEditorFlags("d");
    assertFalse(GroupRule.hasModerator(g, db));
  }

}
