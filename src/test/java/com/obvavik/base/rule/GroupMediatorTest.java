/*
 * Drives GroupMediator, which takes a parent name, a group name, a description, a host and a
 * creating member, gathers settings through setters, and then writes them with create or applies
 * them to an existing group with edit. setup sets the servlet prefix, which shows up in the
 * servlet paths asserted below, and a group limit of 1000 so that creation is not blocked. reset
 * clears those globals and the project limit. All tests share one database and the boss member, so
 * each test uses its own group names.
 */
package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.HOST;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.FoundationException;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Creating and editing groups and projects through the mediator, and its refusals.
 */
class GroupMediatorTest {

  private static Database db;
  private static Member boss;

  @BeforeAll
  static void setup() throws Exception {
    db = TestRules.db();
    boss = TestRules.member("gm-boss");
    TestWebapp.setGlobal("servletPrefix", "/ps/servlet");
    TestWebapp.setGlobal("groups", "1000");
  }

  @AfterAll
  static void reset() throws Exception {
    TestWebapp.setGlobal("servletPrefix", null);
    TestWebapp.setGlobal("groups", null);
    TestWebapp.setGlobal("projects", null);
  }

  /**
   * Turns the flag string into a set of characters so that assertions ignore the order of the
   * flags.
   */
  private static Set<Character> flags(Group g) {
    return Set.copyOf(g.getFlags().chars().mapToObj(c -> (char) c).toList());
  }

  @Test
  void createsProjectsAndGroups() throws Exception {
    // A null parent with a host makes a top-level group, and boss is recorded as its creator.
    GroupMediator med = new GroupMediator(db, null, "gmp", "Mediated project", HOST, boss);
    med.setProject(true);
    med.setOwner("ACME");
    med.setAccess("public");
    med.setCommenting("contributor");
    med.setModeration("all");
    med.setRegistration("moderated");
    med.setDefaultrole("contributor");
    med.setDefaultnotify("daily");
    med.setCommon(true);
    med.setProperty("acceptInvitationRequired", "false");
    // The first argument grants admin rights, as the non-admin create(false, ...) call below
    // shows.
    Group p = med.create(true, false);
    // The settings above, together with the project and common switches, are expected to give
    // exactly these ten flags.
    assertEquals(Set.of('r', 't', 'i', 'o', 'e', 'g', 'm', 'v', 'p', 'f'), flags(p));
    // Owner directory and control group name both take the project's own name, and the owner comes
    // from setOwner.
    assertEquals(List.of("ACME", "gmp", "gmp"), List.of(p.getOwner(), p.getOwnerDirectory(), p.getControlGroupName()));
    GroupURI folder = GroupURIRule.getDefaultGroupURI(p);
    // The default folder is plain http on port 80 under the document prefix, named after the
    // project.
    assertEquals(List.of("http", HOST, 80, "/ps/gmp/%"), List.of(folder.getScheme(), folder.getHost().getName(),
        folder.getPort(), folder.getPath()));
    // Public access adds the project folder to the public group's URIs.
    assertTrue(GroupRule.getPublicGroup(db).getGroupURIsCol().contains(folder));
    assertTrue(new File(TestWebapp.documents(), "gmp").isDirectory());
    // The property set through setProperty is stored and read back by GroupRule.
    assertFalse(GroupRule.acceptInvitationRequired(db, p));
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, p.getId(), boss.getId());
    // The creator's own membership gets notification "Immediate", even though the default for
    // others was set to "daily".
    assertEquals(List.of("e", true, true, "Immediate"), List.of(mfg.getEditorFlags(), mfg.getEditor(), mfg.getListed(),
        mfg.getNotification()));
    // a project made without admin rights takes the owner given
    GroupMediator own = new GroupMediator(db, null, "gmn", "Not by an admin", HOST, null);
    own.setProject(true);
    own.setOwner("ACME");
    assertEquals("ACME", own.create(false, false).getOwner());

    // a members-only group of the project, made by its manager: host, owner and template from the project
    GroupMediator gm = new GroupMediator(db, "gmp", "team", "Team", null, null);
    gm.setAccess("member");
    gm.setVisibility("public");
    // The second argument marks the caller as the project's manager.
    Group g = gm.create(false, true);
    // The name is the parent name, a hyphen, and the given name.
    assertEquals(List.of("gmp-team", "ACME", "gmp", "gmp-team"), List.of(g.getName(), g.getOwner(),
        g.getOwnerDirectory(), g.getControlGroupName()));
    // Member access and public visibility add no flags.
    assertEquals("", g.getFlags());
    // The group gets a folder path under its parent's path plus a servlet path built from the
    // prefix and the new group id.
    assertEquals(List.of("/ps/gmp/team/*", "/ps/servlet/com.obvavik.general/" + g.getId() + "/*"),
        g.getGroupURIsCol().stream().map(GroupURI::getPath).sorted().toList());
  }

  @Test
  void editsGroupSettings() throws Exception {
    GroupMediator maker = new GroupMediator(db, null, "gme", "To edit", HOST, null);
    maker.setProject(true);
    maker.setOwner("O");
    Group g = maker.create(true, false);
    // Loads boss's user details into the cache so that the check after the edit can see them being
    // dropped.
    new UserDetailsManager().get(db, boss.getId(), false);
    // The single-argument constructor is used for editing, and only the settings given here are
    // applied.
    GroupMediator med = new GroupMediator(db);
    med.setTitle("Edited");
    med.setRegistration("confirmed");
    med.setDefaultnotify("none");
    med.setEditURLs(true);
    med.setProperty("acceptInvitationRequired", "false");
    // edit returns true when it changed something.
    assertTrue(med.edit(g, true, false, true));
    assertEquals("Edited", g.getTitle());
    // The project flag 'f' from creation stays alongside the four flags from the edit.
    assertEquals(Set.of('c', 'n', 'u', 'v', 'f'), flags(g));
    assertFalse(GroupRule.acceptInvitationRequired(db, g));
    // flag 'u' changed: every cached user details dropped
    assertNull(new UserDetailsManager().get(boss.getId(), false));
    // same values again: nothing changes
    assertFalse(med.edit(g, true, false, false));
    // without admin rights the admin-only flags stay; no properties left: they go
    GroupMediator other = new GroupMediator(db);
    other.setEditURLs(false);
    other.setRegistration("normal");
    // With the last argument true and no property set on this mediator, the stored
    // acceptInvitationRequired property is removed, so the check falls back to true.
    assertTrue(other.edit(g, false, false, true));
    // 'c' and 'v' are gone, while 'u' stays even though setEditURLs(false) was called.
    assertEquals(Set.of('n', 'u', 'f'), flags(g));
    assertTrue(GroupRule.acceptInvitationRequired(db, g));
  }

  @Test
  void refusesBadRequests() throws Exception {
    // The parent gmr is created with flag 'f', which makes it a project.
    TestRules.group("gmr", "f");
    Group grp = new GroupMediator(db, "gmr", "plain", "A group", null, null).create(false, true);
    // Each row gives parent, name, host and a fragment of the expected message: unknown parent,
    // parent that is not a project, no host for a top-level name, unknown host, reserved name,
    // duplicate name, missing top project, and a parent that is a plain group.
    for (String[] bad : new String[][] {{"nope", "xy", null, "does not exist"}, {"gmr-plain", "xy", null, "not a project"},
        {null, "xy", null, "hosturl"}, {null, "xy", "nohost.local", "host does not"}, {null, "admin", HOST, "not a valid"},
        {null, "gmr", HOST, "already exists"}, {null, "gmz-xy", HOST, "gmz is missing"},
        {null, "gmr-plain-xy", HOST, "is a group"}}) {
      // The fragment is also the failure message, so a failing row names itself.
      assertTrue(assertThrows(FoundationException.class, () -> new GroupMediator(db, bad[0], bad[1], "d", bad[2], null))
          .getMessage().contains(bad[3]), bad[3]);
    }
    GroupMediator med = new GroupMediator(db, null, "gmx", "d", HOST, null);
    // An access value outside the known set is refused at once by the setter, not at create.
    assertThrows(FoundationException.class, () -> med.setAccess("everyone"));
    assertTrue(assertThrows(FoundationException.class, () -> med.create(true, false)).getMessage().contains("owner"));
    med.setOwner("O");
    // Without setProject, a top-level name is still refused, and the message names projectname.
    assertTrue(assertThrows(FoundationException.class, () -> med.create(true, false)).getMessage().contains("projectname"));
    med.setProject(true);
    // the licence limits on projects and groups
    TestWebapp.setGlobal("projects", String.valueOf(DatabaseQuery.getNumberNonArchivedProjects(db)));
    assertTrue(assertThrows(FoundationException.class, () -> med.create(true, false)).getMessage().startsWith("Maximum"));
    GroupMediator toProject = new GroupMediator(db);
    toProject.setProject(true);
    // Turning an existing group into a project is refused under the same limit.
    assertThrows(FoundationException.class, () -> toProject.edit(grp, true, false, false));
    TestWebapp.setGlobal("projects", null);
    // Two under the current count of non-member groups, so any new group is over the limit.
    TestWebapp.setGlobal("groups", String.valueOf(DatabaseQuery.getNumberNonMemberGroups(db) - 2));
    assertTrue(assertThrows(FoundationException.class, () -> med.create(true, false)).getMessage().contains("groups"));
    TestWebapp.setGlobal("groups", "1000");
    // the default folder is already on disk
    new File(TestWebapp.documents(), "gmx").mkdirs();
    assertTrue(assertThrows(FoundationException.class, () -> med.create(true, false)).getMessage().contains("in use"));
    // The failed create leaves no group row behind.
    assertNull(DatabaseQuery.getGroupByName(db, "gmx"));
  }

}
