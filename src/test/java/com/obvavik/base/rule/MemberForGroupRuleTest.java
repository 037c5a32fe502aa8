/*
 * Tests how memberships are worked out from direct MemberForGroup rows and from rows in subgroups
 * linked to a main group by GroupForGroup rows. It also covers how roles, statuses and
 * notification levels are read from flag strings, and how registering creates or updates a row.
 * The ETag cache is checked for handing out and forgetting tags, as is the parsing of notification
 * and notify values. The first test builds one main group with two subgroups and four members
 * whose rows cover direct, inherited, mixed and deleted cases. It then reads the merged result
 * from the group's side, from the member's side and for one group at a time.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.Test;

/**
 * Memberships, direct and inherited from subgroups, their roles and statuses, registration, ETags and
 * notification preferences.
 */
class MemberForGroupRuleTest {

  /**
   * Builds one membership row from the given editor flags, editor flag, notification type and
   * listed value. The row is attached to both member and group before it is inserted; null flags
   * or a null listed value leave those fields unset.
   */
  private static MemberForGroup join(Member m, Group g, @Nullable String flags, boolean editor, String notify,
      @Nullable Boolean listed) throws Exception {
    MemberForGroup mfg = new MemberForGroup().set("editorFlags", flags).set("editor", editor).set("notification", notify)
        .set("listed", listed);
    mfg.setMember(m);
    g.addMembersForGroup(mfg);
    return mfg.insert(TestRules.db());
  }

  @Test
  void listsMembershipsWithSubgroups() throws Exception {
    Database db = TestRules.db();
    Group main = TestRules.group("mfm", null);
    Group s1 = TestRules.group("mfm-s1", null);
    Group s2 = TestRules.group("mfm-s2", null);
    // Both subgroups are linked to main, but only s2's link carries its own role flags,
    // notification and listing, which merged memberships through s2 then use.
    for (Group s : List.of(s1, s2)) {
      GroupForGroup gfg = new GroupForGroup();
      gfg.setGroup(main);
      gfg.setMemberGroup(s);
      if (s == s2) gfg.set("roleFlags", "a").set("notification", "Weekly").set("listed", true);
      gfg.insert(db);
    }
    Member x = TestRules.member("mf-x");
    Member y = TestRules.member("mf-y");
    Member z = TestRules.member("mf-z");
    Member w = TestRules.member("mf-w");
    // The order here matters, since mfgs.get(5) below must be w's row. y belongs only to the
    // subgroups, z belongs directly with flags "d" and also to s1, and w belongs only directly
    // with "dn".
    List<MemberForGroup> mfgs = new ArrayList<>(List.of(join(x, main, null, true, "Immediate", true),
        join(y, s1, null, false, "Daily", false), join(y, s2, null, false, "None", null),
        join(z, main, "d", false, "Immediate", true), join(z, s1, null, true, "Essential", true),
        join(w, main, "dn", false, "None", false)));
    Map<Member, Membership> byMember = MemberForGroupRule.getGroupMemberships(main.getMemberGroups(), mfgs).stream()
        .collect(Collectors.toMap(Membership::getMember, Function.identity()));
    Membership mx = byMember.get(x), my = byMember.get(y), mz = byMember.get(z), mw = byMember.get(w);
    // x has a single direct editor row, which comes out as a contributor that is not a subgroup
    // member.
    assertEquals(List.of(Role.CONTRIBUTOR, Notification.IMMEDIATE, true, false), List.of(mx.getRole(),
        mx.getNotification(), mx.getListed(), mx.isSubGroupMember()));
    // highest role, notification and listing across the subgroups; the subgroup link's values come first
    assertEquals(List.of(main, Role.APPROVER, Notification.DAILY, true, true), List.of(my.getGroup(), my.getRole(),
        my.getNotification(), my.getListed(), my.isSubGroupMember()));
    // None of y's merged values is marked as inherited, although all of them come from subgroup
    // rows and links.
    assertFalse(my.isInheritRole() || my.isInheritNotification() || my.isInheritListed());
    // a deleted direct membership gives way to a subgroup's, and shows only when there is none
    assertEquals(List.of(Role.CONTRIBUTOR, Notification.ESSENTIAL, false), List.of(mz.getRole(), mz.getNotification(),
        mz.isDeleted()));
    // w has no subgroup rows, so its deleted direct membership is still returned. It keeps the
    // invited status and the id of the sixth row in mfgs.
    assertEquals(List.of(true, MemberForGroupStatus.INVITED, mfgs.get(5).getId()), List.of(mw.isDeleted(),
        mw.getStatus(), mw.getMemberForGroupID()));
    // from the member's side, and one group at a time
    Map<Group, Membership> ofY = MemberForGroupRule.getMemberMemberships(y.getGroupsForMemberCol(), true, db).stream()
        .collect(Collectors.toMap(Membership::getGroup, Function.identity()));
    // From y's side, both subgroups are listed and so is main, which y reaches only through them.
    assertEquals(Set.of(s1, s2, main), ofY.keySet());
    assertEquals(Role.APPROVER, ofY.get(main).getRole());
    // Asking for the one group gives the same merged role as the list.
    assertEquals(Role.APPROVER, MemberForGroupRule.getMembership(main, y, true, false, db).getRole());
    // With the fourth argument false a deleted membership is left out and null is returned; with
    // true it is returned marked deleted.
    assertNull(MemberForGroupRule.getMembership(main, w, false, false, db));
    assertTrue(MemberForGroupRule.getMembership(main, w, false, true, db).isDeleted());
  }

  @Test
  void decodesRolesAndStatuses() {
    // Each flag string maps to one status, and "n" maps to UNKNOWN. The loop also checks that
    // exactly the strings containing "d" count as deleted, including "d" alone.
    Map<String, MemberForGroupStatus> statuses = Map.of("e", MemberForGroupStatus.NORMAL, "dn", MemberForGroupStatus.INVITED, "ds", MemberForGroupStatus.SELF_INVITED, "dm",
        MemberForGroupStatus.MODERATED, "d", MemberForGroupStatus.DISABLED, "n", MemberForGroupStatus.UNKNOWN);
    statuses.forEach((flags, status) -> {
      MemberForGroup mfg = new MemberForGroup().set("editorFlags", flags);
      assertEquals(status, MemberForGroupRule.getStatus(mfg), flags);
      assertEquals(flags.contains("d"), MemberForGroupRule.isDeletedMember(mfg), flags);
    });
    // An "e" flag with editor set gives manager, and moderator alone gives moderator.
    assertEquals(List.of(Role.MANAGER, Role.MODERATOR, Role.REVIEWER), List.of(
        MemberForGroupRule.getRole(new MemberForGroup().set("editorFlags", "e").set("editor", true)),
        MemberForGroupRule.getRole(new MemberForGroup().set("moderator", true)),
        // a manager who may not edit makes no sense: the lowest role is kept
        MemberForGroupRule.getRole(new MemberForGroup().set("editorFlags", "e"))));
    // A SubGroupRole is parsed either from an attribute name or from GroupForGroup flags.
    assertEquals(List.of(SubGroupRole.MANAGER, SubGroupRole.APPROVER, SubGroupRole.GUEST), List.of(
        SubGroupRole.forAttribute("moderator"), SubGroupRole.forAttribute("moderator-and-approver"),
        SubGroupRole.forGroupForGroupFlags("g")));
    // isHigher treats any role as higher than null.
    assertTrue(SubGroupRole.CONTRIBUTOR.isHigher(SubGroupRole.REVIEWER) && SubGroupRole.GUEST.isHigher(null));
  }

  @Test
  void registersMembers() throws Exception {
    Database db = TestRules.db();
    // The two groups differ only in their flags, and those flags decide the outcome: immediate
    // normal membership in the first, self-invited in the second.
    Group open = TestRules.group("mfr", "t");
    Group moderated = TestRules.group("mfr-mod", "r");
    Member m = TestRules.member("mf-reg");
    UserDetailsManager users = new UserDetailsManager();
    // The member's details are cached first, so the later null lookup shows that registering drops
    // the cached entry.
    users.get(db, m.getId(), false);
    // One transaction spans every registration below and is committed at the end.
    Transaction tr = new Transaction(db);
    MemberForGroup a = MemberForGroupRule.register(db, tr, m, open, "Daily", true, null, false);
    assertSame(a, DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, open.getId(), m.getId()));
    assertEquals(List.of(Role.CONTRIBUTOR, MemberForGroupStatus.NORMAL, "Daily"), List.of(MemberForGroupRule.getRole(a),
        MemberForGroupRule.getStatus(a), a.getNotification()));
    assertNull(users.get(m.getId(), false));
    // The moderated group gives a reviewer role with self-invited status, instead of a contributor
    // with normal status.
    MemberForGroup b = MemberForGroupRule.register(db, tr, m, moderated, "None", false, null, false);
    assertEquals(List.of(Role.REVIEWER, MemberForGroupStatus.SELF_INVITED), List.of(MemberForGroupRule.getRole(b),
        MemberForGroupRule.getStatus(b)));
    // registering again keeps the row: only forcing it lifts the moderation
    assertSame(b, MemberForGroupRule.register(db, tr, m, moderated, "Weekly", true, null, false));
    assertEquals(List.of(MemberForGroupStatus.SELF_INVITED, "Weekly"), List.of(MemberForGroupRule.getStatus(b),
        b.getNotification()));
    // The last argument true forces the registration, which lifts the self-invited status to
    // normal on the same row.
    MemberForGroupRule.register(db, tr, m, moderated, "Weekly", true, null, true);
    assertEquals(MemberForGroupStatus.NORMAL, MemberForGroupRule.getStatus(b));
    tr.commit();
  }

  @Test
  void keepsETagsUntilRemoved() {
    MembershipCache cache = new MembershipCache();
    Long a = cache.getETag(-41L);
    Long b = cache.getETag(-42L);
    // A fresh cache instance returns the same tag for the same id, so tags live in state shared
    // between instances.
    assertEquals(a, new MembershipCache().getETag(-41L));
    cache.remove(-41L);
    // Removing one id gives that id a new tag and leaves the other id's tag unchanged.
    assertNotEquals(a, cache.getETag(-41L));
    assertEquals(b, cache.getETag(-42L));
    cache.removeAll();
    // removeAll renews the tags of every id.
    assertNotEquals(b, cache.getETag(-42L));
  }

  @Test
  void mapsPreferencesFlagsAndLevels() {
    // forType ignores case, so "daily" and "None" both match, and an unknown type gives null.
    assertEquals(Arrays.asList(Notification.DAILY, Notification.NONE, null), Arrays.asList(Notification.forType("daily"),
        Notification.forType("None"), Notification.forType("hourly")));
    // forFlags reads the level from a flag string: "fwp" gives weekly, while "fp" and null both
    // give immediate.
    assertEquals(List.of(Notification.WEEKLY, Notification.IMMEDIATE, Notification.IMMEDIATE), List.of(
        Notification.forFlags("fwp"), Notification.forFlags("fp"), Notification.forFlags(null)));
    // Unlike Notification.forType, Notify.fromString is case sensitive, so "Silent" is UNKNOWN.
    assertEquals(List.of(Notify.SILENT, Notify.ANNOUNCE, Notify.UNKNOWN, Notify.UNKNOWN), List.of(Notify.fromString("silent"),
        Notify.fromString("announce"), Notify.fromString("Silent"), Notify.fromString("loud")));
  }

}
