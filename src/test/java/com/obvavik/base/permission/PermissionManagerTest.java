package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.security.SimplePassword;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class PermissionManagerTest {

  private static Database db;

  private static Group group;

  private static URI doc;

  /** Approver, manager, contributor, reviewer and a member of no group. */
  private static Member ann, max, con, rev, out;

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    db = Database.open();
    HostRule.createHost(db, "perm-p.local", false);
    group = Group.create(db);
    group.setName("permp");
    group = group.insert(db);
    GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), group, List.of(), "http",
        "perm-p.local", 80, "/ps/permp/*", false, true);
    doc = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, "http",
        "perm-p.local", 80, "/ps/permp/a.psml", null, null, null, "document", null, true, List.of(guri));
    SimplePassword simple = SimplePassword.getInstance("s1");
    byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
    ann = member("ann", group, "a", true);
    max = member("max", group, "e", true);
    con = member("con", group, null, true);
    rev = member("rev", group, null, false);
    rev.set("password", simple.format(salt, simple.generateHash("Pw-p1", salt)));
    out = member("out", null, null, false);
  }

  @AfterAll
  static void stop() {
    AccessTokenManager.singleton().destroy();
  }

  private static Member member(String name, Group grp, String flags, boolean editor) throws Exception {
    Member m = new Member().set("username", "permp-" + name).insert(db);
    if (grp != null) {
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setEditorFlags(flags);
      mfg.setEditor(editor);
      mfg.setMember(m);
      grp.addMembersForGroup(mfg);
      mfg.insert(db);
    }
    return m;
  }

  private static boolean can(Member m, PermissionCheck check) throws Exception {
    Long id = m == null ? null : m.getId();
    return PermissionManager.check(id, new UserDetailsManager().get(db, id, false), db, new Permissions(), check);
  }

  private static MockHttpServletRequest request(String authorization) {
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ps/permp/a.psml");
    req.setServerName("perm-p.local");
    if (authorization != null) req.addHeader("Authorization", authorization);
    return req;
  }

  @Test
  void httpSenderIsKnownThenStopsAtLicence() throws Exception {
    // Session: the manager may edit the group; the licence check then refuses
    MockHttpServletRequest req = request(null);
    SecurityUtils.login(db, "permp-max", req);
    Permissions perm = new Permissions();
    EditGroupCheck edit = new EditGroupCheck(group);
    assertFalse(PermissionManager.check(req, db, perm, edit));
    assertTrue(edit.access && edit.authenticated);
    assertEquals(max.getId(), req.getAttribute("ps-memberid"));

    // Bearer token of the contributor
    Client app = new Client().set("identifier", "permp-app").insert(db);
    String token = AccessTokenManager.singleton().issue(app, con.getId(), "all").token();
    req = request("Bearer " + token);
    EditURICheck editUri = new EditURICheck(doc);
    assertFalse(PermissionManager.check(req, db, new Permissions(), editUri));
    assertTrue(editUri.access);
    assertEquals(token, req.getAttribute("ps-token"));

    // Basic credentials log the reviewer in, who may view but not edit the document
    String basic = Base64.getEncoder().encodeToString("permp-rev:Pw-p1".getBytes(StandardCharsets.UTF_8));
    req = request("Basic " + basic);
    perm = new Permissions();
    ViewURICheck view = new ViewURICheck(doc);
    assertFalse(PermissionManager.check(req, db, perm, view));
    assertTrue(view.access);
    assertFalse(perm.getEditURI());
    assertEquals(rev.getId(), SecurityUtils.getSessionMemberId(req.getSession()));

    // Remember-me cookie of the approver: logged in, the token replaced, and 403 sent for the refusal
    PersistentToken remember = PersistentToken.issuePSToken(db, ann, PersistentToken.Purpose.remember_me, null, null);
    req = request(null);
    req.setCookies(new Cookie("ps-remember-me", remember.getActualToken()));
    MockHttpServletResponse res = new MockHttpServletResponse();
    assertFalse(PermissionManager.check(req, res, db, new Permissions(), new ArchiveGroupCheck(group)));
    assertEquals(ann.getId(), SecurityUtils.getSessionMemberId(req.getSession()));
    assertNotEquals(remember.getActualToken(), res.getCookie("ps-remember-me").getValue());
    assertEquals(403, res.getStatus());

    // Nobody logged in: 401, as the group is not public
    res = new MockHttpServletResponse();
    ViewGroupCheck anonymous = new ViewGroupCheck(group);
    assertFalse(PermissionManager.check(request(null), res, db, new Permissions(), anonymous));
    assertFalse(anonymous.access);
    assertEquals(401, res.getStatus());
  }

  @Test
  void knownMemberOnGroupAndDocument() throws Exception {
    assertTrue(can(ann, new AddVersionCheck(group, doc)));
    assertTrue(can(max, new EditGroupCheck(group)));
    assertFalse(can(max, new AddVersionCheck(group, doc)));
    assertTrue(can(con, new EditURICheck(doc)));
    assertFalse(can(con, new EditGroupCheck(group)));
    assertTrue(can(rev, new ViewURICheck(doc)));
    assertFalse(can(rev, new EditURICheck(group, doc)));
    assertFalse(can(out, new ViewGroupCheck(group)));
    assertFalse(can(out, new ViewURICheck(doc)));
  }

  @Test
  void accessLevelOfChecks() throws Exception {
    assertEquals(AccessEvent.Permission.ADMINISTRATOR,
        PermissionManager.getAccessPermission(new AdminDatabaseCheck(request(null))));
    assertEquals(AccessEvent.Permission.GROUP_MANAGER, PermissionManager.getAccessPermission(new EditGroupCheck(group)));
    Group project = Group.create(db);
    project.setName("permp2");
    project.setFlags("f");
    assertEquals(AccessEvent.Permission.PROJECT_MANAGER,
        PermissionManager.getAccessPermission(new ViewMemberCheck(rev, new ArchiveGroupCheck(project))));
    ViewGroupCheck view = new ViewGroupCheck(group);
    assertEquals(AccessEvent.Permission.MEMBER, PermissionManager.getAccessPermission(view));
    group.setFlags("p");
    assertTrue(can(null, view));
    group.setFlags(null);
    assertEquals(AccessEvent.Permission.PUBLIC, PermissionManager.getAccessPermission(view));
    assertEquals(AccessEvent.Permission.ADMINISTRATOR,
        PermissionManager.getAccessPermission(List.of(view, new DeleteGroupCheck(group))));
  }

  @Test
  void settingsAndScopesShapeRights() throws Exception {
    assertFalse(can(max, new DeleteURICheck(doc)));
    TestWebapp.setGlobal("managerEnable", "delete-documents");
    TestWebapp.setGlobal("contributorDisable", "manage-documents");
    try {
      assertTrue(can(max, new DeleteURICheck(doc)));
      assertFalse(can(con, new EditURICheck(doc)));
    } finally {
      TestWebapp.setGlobal("managerEnable", null);
      TestWebapp.setGlobal("contributorDisable", null);
    }
    // A token with the reviewer scope leaves the manager a reviewer's rights
    Client app = new Client().set("identifier", "permp-reviewer").insert(db);
    String token = "Bearer " + AccessTokenManager.singleton().issue(app, max.getId(), "reviewer").token();
    EditGroupCheck edit = new EditGroupCheck(group);
    ViewGroupCheck view = new ViewGroupCheck(group);
    PermissionManager.check(request(token), db, new Permissions(), edit);
    PermissionManager.check(request(token), db, new Permissions(), view);
    assertFalse(edit.access);
    assertTrue(view.access);
  }

  @Test
  void commentsWorkflowAndMembers() throws Exception {
    XLink note = comment(con, false);
    assertTrue(can(con, new EditXLinkCheck(doc, note)));
    assertFalse(can(rev, new EditXLinkCheck(doc, note)));
    assertTrue(can(max, new ArchiveXLinkCheck(doc, note)));
    XLink deleted = comment(rev, true);
    assertTrue(can(rev, new ViewXLinkCheck(deleted)));
    assertFalse(can(con, new ViewXLinkCheck(deleted)));
    // once accepted, a draft still shows only to its author, even in a public group
    deleted.setAccepted(true);
    assertFalse(can(con, new ViewXLinkCheck(deleted)));
    group.setFlags("p");
    try {
      assertFalse(can(out, new ViewXLinkCheck(deleted)));
      assertTrue(can(rev, new ViewXLinkCheck(deleted)));
    } finally {
      group.setFlags(null);
    }
    // a draft without a member author shows to no member
    assertFalse(can(con, new ViewXLinkCheck(comment(null, true))));

    // The statuses each role may set are group properties
    assertTrue(can(ann, new AddWorkflowCheck(group, doc, List.of("Approved"))));
    assertFalse(can(con, new AddWorkflowCheck(group, doc, List.of("Approved"))));
    assertTrue(can(con, new AddWorkflowCheck(group, doc, List.of("Complete"))));

    assertTrue(can(max, new ViewMemberGroupsCheck(rev)));
    assertFalse(can(con, new ViewMemberGroupsCheck(rev)));
    assertTrue(can(out, new ViewOAuthMemberCheck(out)));
    assertFalse(can(out, new ViewOAuthMemberCheck(rev)));
    assertTrue(can(rev, new ViewMemberCheck(rev, new ViewGroupCheck(group))));
    assertFalse(can(max, new ViewMemberCheck(rev, new ViewGroupCheck(group))));
  }

  @Test
  void helpGroupOfAnotherProjectKeepsViewers() throws Exception {
    Group help = Group.create(db);
    help.setName("permph-help");
    help = help.insert(db);
    GroupURI shared = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), group, List.of(), "http",
        "perm-p.local", 80, "/ps/permp/shared/*", false, true);
    GroupURIRule.addGroupURIToGroup(help, shared, false, db);
    URI both = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, "http",
        "perm-p.local", 80, "/ps/permp/shared/b.psml", null, null, null, "document", null, true, List.of(shared));
    assertTrue(can(rev, new ViewURICheck(both)));
    assertFalse(can(out, new ViewURICheck(both)));
  }

  private static XLink comment(Member author, boolean authorOnly) throws Exception {
    XLink xl = XLink.create(db);
    xl.setContentRole("Comment");
    xl.setMember(author);
    xl.setAccepted(!authorOnly);
    xl.setAuthorOnly(authorOnly);
    GroupForXLink gfx = GroupForXLink.create(db);
    gfx.setGroup(group);
    xl.addGroupsForXLink(gfx);
    xl = xl.insert(db);
    gfx.insert(db);
    return xl;
  }
}
