/*
 * Tests member role checks in three settings. The first uses maps of group names to flag strings,
 * as cached in user details. The second uses groups, memberships and folder records in the
 * database. The third uses member fields that mark e-mail, vacation, activation and disabled
 * state. ADMIN holds only the admin group, and several checks pass for it without any group flags.
 */
package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.PSML;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Member roles from the cached user details and from the database, and member states.
 */
class MemberRuleTest {

  /**
   * Maps group names to flag strings, the form the map-based checks take directly. "mrp-sub"
   * relates to "mrp" through the dash, as the project checks show.
   */
  private static final Map<String, String> FLAGS = Map.of("mrp", "ce", "mrp-sub", "g", "mro", "ca", "public", "");

  private static final Map<String, String> ADMIN = Map.of("admin", "");

  /**
   * Wraps the same flags in a UserDetails for the overloads that take one.
   */
  private static UserDetails details(Map<String, String> flags) {
    UserDetails.Builder b = new UserDetails.Builder();
    flags.forEach(b::setFlags);
    return b.build();
  }

  /**
   * Makes in-memory groups, never inserted, with only their name and flags set.
   */
  private static Group group(String name, String flags) {
    return new Group().set("name", name).set("flags", flags);
  }

  @Test
  void checksRolesFromUserDetails() {
    assertEquals(List.of(false, true), List.of(MemberRule.isAdministrator(FLAGS), MemberRule.isAdministrator(ADMIN)));
    // The flags "ce" on mrp make a project manager, while "ca" on mro do not.
    assertEquals(List.of(true, false), List.of(MemberRule.isProjectManager("mrp", FLAGS), MemberRule.isProjectManager("mro", FLAGS)));
    // The reviewer check is made per group name: the subgroup and a group missing from the map
    // both give false.
    assertEquals(List.of(true, false, false), List.of(MemberRule.isReviewerForGroupName(FLAGS, "mrp"),
        MemberRule.isReviewerForGroupName(FLAGS, "mrp-sub"), MemberRule.isReviewerForGroupName(FLAGS, "none")));
    // ADMIN counts as a manager without any group flags, while a lone "c" does not.
    assertEquals(List.of(true, false, true), List.of(MemberRule.isManager(FLAGS), MemberRule.isManager(Map.of("x", "c")),
        MemberRule.isManager(ADMIN)));
    // Managing "mrp-sub" counts for project "mrp", but "mrpx" does not, so the project name must
    // be followed by the dash.
    assertEquals(List.of(true, false), List.of(MemberRule.isManagerForProject(Map.of("mrp-sub", "e"), "mrp"),
        MemberRule.isManagerForProject(Map.of("mrpx", "e"), "mrp")));
    UserDetails ud = details(FLAGS);
    assertEquals(List.of(true, false), List.of(MemberRule.isApproverForGroup(ud, "mro"), MemberRule.isApproverForGroup(ud, "mrp")));
    Group mrp = group("mrp", "");
    Group sub = group("mrp-sub", "o");
    Group mro = group("mro", "d");
    Group open = group("mrx", "pa");
    Group pub = group("public", "p");
    assertTrue(MemberRule.isContributorForGroups(ud, List.of(sub, mro)));
    assertFalse(MemberRule.isManagerForGroups(ud, List.of(sub, mro)));
    // Of the four groups, only mrp counts as a manager group.
    assertEquals(List.of("mrp"), MemberRule.getManagerGroupnames(ud));
    // All four group names are returned, public included.
    assertEquals(4, MemberRule.getGroupnames(ud).size());
    List<Group> all = List.of(mrp, sub, mro, open, pub);
    // With FLAGS only mrp and the unlisted open group remain. ADMIN keeps the subgroup as well,
    // but still drops mro and public.
    assertEquals(List.of(mrp, open), MemberRule.removeNonCommentGroups(all, FLAGS));
    assertEquals(List.of(mrp, sub, open), MemberRule.removeNonCommentGroups(all, ADMIN));
    // Every group but public counts as accessible.
    assertEquals(List.of(mrp, sub, mro, open), MemberRule.removeNonAccessibleGroups(all, FLAGS));
    // Only the groups present in FLAGS remain, and public is dropped even though it is in the map.
    assertEquals(List.of(mrp, sub, mro), MemberRule.removeNonMemberGroups(all, FLAGS));
    List<String> names = new ArrayList<>(List.of("mro"));
    MemberRule.addMemberGroupNames(names, FLAGS);
    // The result holds three names, so the existing "mro" is not added twice and "public" is
    // skipped.
    assertEquals(List.of(3, false), List.of(names.size(), names.contains("public")));
  }

  @Test
  void checksRolesAgainstTheDatabase() throws Exception {
    Database db = TestRules.db();
    Group g = TestRules.group("mrd", null);
    Member admin = TestRules.member("mr-admin");
    // The admin membership is a plain row in the admin group, which is what isAdministrator reads
    // from the database.
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(admin);
    DatabaseQuery.getGroupByName(db, "admin").addMembersForGroup(mfg);
    mfg.insert(db);
    Member plain = TestRules.member("mr-plain");
    assertTrue(MemberRule.isAdministrator(db, admin));
    assertFalse(MemberRule.isAdministrator(db, plain));
    URI doc = TestRules.doc("/ps/mrd/a.psml", PSML, null);
    URI folder = TestRules.doc("/ps/mrd/f", "folder", null);
    Map<String, String> ud = Map.of("mrd", "c");
    // Flag "c" in the owning group passes for both the document and the folder record.
    for (URI u : List.of(doc, folder)) assertTrue(MemberRule.isContributorForURIIdFlag(db, ud, u.getId(), "c"));
    assertFalse(MemberRule.isContributorForURIIdFlag(db, ud, folder.getId(), "e"));
    // ADMIN passes even for the unknown id -1, while other users get a DatabaseException for that
    // id.
    assertTrue(MemberRule.isContributorForURIIdFlag(db, ADMIN, -1L, "e"));
    assertThrows(DatabaseException.class, () -> MemberRule.isContributorForURIIdFlag(db, ud, -1L, "c"));
    List<GroupURIForGroup> gurifgs = DatabaseQuery.getGroupURIForGroupsByURI(db, doc);
    assertTrue(MemberRule.isContributorForEditableGroupURI(ud, gurifgs, "c", "mrd"));
    // When a group name is given, it must match a sharing group.
    assertFalse(MemberRule.isContributorForEditableGroupURI(ud, gurifgs, "c", "other"));
    gurifgs.get(0).setEditURIs(false);
    // Once the folder's editing is switched off, the check fails even with no group name.
    assertFalse(MemberRule.isContributorForEditableGroupURI(ud, gurifgs, "c", null));
    // Username lookup ignores case, and a string of digits is also accepted as a member id.
    assertSame(plain, MemberRule.getMember(db, "MR-PLAIN"));
    assertSame(plain, MemberRule.getMember(db, plain.getId().toString()));
  }

  @Test
  void tellsMemberStates() {
    Member m = new Member().set("firstName", "Ann").set("surname", "Lee").set("email", "a@x.org");
    // "No Email" counts as having no e-mail, and the submit preference "vud" makes the member on
    // vacation and disabled, not activated.
    Member away = new Member().set("surname", "Lee").set("email", "No Email").set("submitPref", "vud");
    assertEquals(List.of(true, false, true, false), List.of(MemberRule.hasEmail(m), MemberRule.onVacation(m),
        MemberRule.isMemberActivated(m), MemberRule.isMemberDisabled(m)));
    assertEquals(List.of(false, true, false, true), List.of(MemberRule.hasEmail(away), MemberRule.onVacation(away),
        MemberRule.isMemberActivated(away), MemberRule.isMemberDisabled(away)));
    // A null member counts as neither activated nor disabled.
    assertFalse(MemberRule.isMemberActivated(null) || MemberRule.isMemberDisabled(null));
    // The full name joins first name and surname, and falls back to whichever part exists.
    assertEquals(List.of("Ann Lee", "Lee", "Ann"), List.of(MemberRule.getFullName(m), MemberRule.getFullName(away),
        MemberRule.getFullName(new Member().set("firstName", "Ann"))));
    // A null name is valid, but a 20-character name is too long.
    assertTrue(MemberRule.isNameValid("Ann") && MemberRule.isNameValid(null));
    assertFalse(MemberRule.isNameValid("a".repeat(20)));
  }

}
