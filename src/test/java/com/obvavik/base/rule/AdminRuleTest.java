/*
 * Checks that AdminRule's licence checks refuse in three cases: a request from a server with no
 * licence, an expiry value that is past or cannot be read, and member, project or group counts
 * above the limits held in TestWebapp globals. Each test sets the globals it needs, and the
 * @AfterAll hook clears all four keys so that later test classes run without limits.
 */
package com.obvavik.base.rule;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The licence check stays in force: it refuses an unlicensed server, an expired date and counts over the limits.
 */
class AdminRuleTest {

  @AfterAll
  static void reset() throws Exception {
    // Setting a global to null clears it, and the other test classes expect that state.
    for (String key : new String[] {"licenseExpires", "groups", "projects", "members"}) TestWebapp.setGlobal(key, null);
  }

  @Test
  void refusesAnUnlicensedServer() throws Exception {
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setServerName("localhost");
    Permissions perm = new Permissions();
    // For a localhost request the check fails and leaves the global key name as the status message
    // on the Permissions object.
    assertFalse(AdminRule.checkLicense(TestRules.db(), perm, req));
    assertEquals("webSiteAddress", perm.getStatusMessage());
  }

  @Test
  void refusesAnExpiredLicence() throws Exception {
    TestWebapp.setGlobal("licenseExpires", "2000-01-01");
    assertFalse(AdminRule.checkDate());
    TestWebapp.setGlobal("licenseExpires", "soon");
    assertFalse(AdminRule.checkDate());
    TestWebapp.setGlobal("licenseExpires", null);
  }

  @Test
  void refusesCountsOverTheLimits() throws Exception {
    Database db = TestRules.db();
    TestRules.member("ar-member");
    TestRules.group("arp", "f");
    // the group limit must be given
    assertFalse(AdminRule.checkRestrictions(db));
    // A limit equal to the current count passes, so a count is refused only when it is strictly
    // above its limit.
    TestWebapp.setGlobal("groups", String.valueOf(DatabaseQuery.getTotalNumberOfNonMemberGroups(db)));
    assertTrue(AdminRule.checkRestrictions(db));
    // One below the current member count is enough to fail, even with the group limit satisfied.
    TestWebapp.setGlobal("members", String.valueOf(DatabaseQuery.getTotalNumberOfMembers(db) - 1));
    assertFalse(AdminRule.checkRestrictions(db));
    TestWebapp.setGlobal("members", null);
    TestWebapp.setGlobal("projects", String.valueOf(DatabaseQuery.getTotalNumberOfNonArchivedProjects(db) - 1));
    assertFalse(AdminRule.checkRestrictions(db));
    TestWebapp.setGlobal("projects", null);
    TestWebapp.setGlobal("groups", String.valueOf(DatabaseQuery.getTotalNumberOfNonMemberGroups(db) - 3));
    assertFalse(AdminRule.checkRestrictions(db));
  }

}
