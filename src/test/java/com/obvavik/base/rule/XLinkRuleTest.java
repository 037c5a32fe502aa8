package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.PSML;
import static com.obvavik.base.rule.TestRules.comment;
import static com.obvavik.base.rule.TestRules.doc;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.URIException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Annotations: edits, xrefs, versions and tasks, their groups, threads, archiving and deletion.
 */
class XLinkRuleTest {

  private static Database db;
  private static Group group;
  private static Group admin;
  private static Member author;

  @BeforeAll
  static void setup() throws Exception {
    db = TestRules.db();
    group = TestRules.group("rulex", null);
    admin = DatabaseQuery.getGroupByName(db, "admin");
    author = TestRules.member("ann-x");
  }

  private static XLink version(URI uri, String name) throws Exception {
    return XLinkRule.createVersionXLink(db, uri, name, null, author, new Date(), null, "n", group, Notify.SILENT, false);
  }

  private static XLink task(URI uri, String status, String priority, Member to, Date due, boolean cache) throws Exception {
    return XLinkRule.createWorkflowXLink(db, uri, author, new Date(), status, priority, to == null ? null : to.getId(), to, due,
        new String[0], "t", "text/plain", false, group, cache);
  }

  @Test
  void createsAnnotations() throws Exception {
    URI source = doc("/ps/rulex/a.psml", PSML, null);
    URI target = doc("/ps/rulex/t.psml", PSML, null);
    XLink edit = XLinkRule.createEditXLink(source, "f1", "Edit", "Documentation", null, true, group, null, null,
        "<fragment id=\"f1\"/>", PSML, new Date(), author, db);
    assertEquals(List.of(group, admin), XLinkRule.getGroups(edit));
    assertSame(source, URIRule.getURIByXLink(edit));
    assertEquals("f1", LocatorRule.getLocatorByXLink(edit).getFragment());
    XLink hidden = XLinkRule.createEditXLink(source, "f1", "Hide", "Documentation-Hidden", null, false, group, null, null, "x",
        PSML, null, "ext-1", null, null, null, db);
    assertEquals(List.of("Ann ann-x", "Anonymous", "text/plain"), List.of(XLinkRule.getAuthorName(edit),
        XLinkRule.getAuthorName(hidden), hidden.getContents().next().getType()));
    XLink copy = XLinkRule.copyXLink(db, edit);
    assertEquals(List.of("Edit", "<fragment id=\"f1\"/>"), List.of(copy.getContentTitle(), copy.getContents().next().getData()));
    // a cross-reference from a fragment to a document, and back
    XLink xref = XLinkRule.createXRefXLink(group, "xref-document", "To T", author, null, "embed", true, "Back", "none", source,
        "f1", target, "default", null, db);
    assertEquals(List.of(source), DatabaseQuery.getURIsByURIXRefsAllGroups(db, target, false));
    assertEquals(List.of(group), XLinkRule.getXRefGroups(xref, group, db));
    assertEquals(List.of(source.getId()), URIRule.updateLastModifedForXRefs(target, new Date(), db));
    XLinkRule.archiveReverseXRefsForFragment(db, target, "default", group, new Date());
    assertEquals("Documentation-Old", xref.getStatus());
    // a case variant of an existing fragment is refused, the xref dropped
    int xlinks = db.rows(XLink.class).size();
    assertThrows(DatabaseException.class, () -> XLinkRule.createXRefXLink(group, "xref-document", "T", author, null, "embed",
        false, null, null, target, "default", source, "F1", null, db));
    assertEquals(xlinks, db.rows(XLink.class).size());
    // contents checked before they are stored
    assertEquals("<p>ok</p>", XLinkRule.validateContent("application/xhtml+xml", "<p>ok</p><script>x</script>"));
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/xml", "<a>"));
    assertThrows(FoundationException.class, () -> XLinkRule.validateContent("application/xhtml+xml", "<script>x</script>"));
  }

  @Test
  void tracksVersionsAndTasks() throws Exception {
    URI v = doc("/ps/rulex/v.psml", PSML, null);
    XLink v1 = version(v, "1.2");
    XLink v2 = version(v, "1.10");
    XLink v3 = version(v, "2024-05-01");
    assertEquals(List.of(v1, v2, v3), URIRule.getReleasesForURI(db, v));
    URIRule.LimitReached limit = new URIRule.LimitReached();
    assertEquals(List.of(v1, v2), URIRule.getReleasesForURI(db, v, null, 1, 2, limit));
    assertTrue(limit.reached);
    assertEquals(List.of("1.2", "original", "current"), List.of(XLinkRule.getVersionName(db, v, v1.getId(), null),
        XLinkRule.getVersionName(db, v, 0L, null), XLinkRule.getVersionName(db, v, null, null)));
    assertEquals(v1.getId(), XLinkRule.getValidRelease(db, v, null, "1.5", null));
    assertEquals(v2.getId(), XLinkRule.getValidRelease(db, v, null, "3", null));
    assertEquals(v3.getId(), XLinkRule.getValidRelease(db, v, null, "2024-06-01", null));
    assertEquals(0L, XLinkRule.getValidRelease(db, v, null, "0.1", null));
    assertEquals(-1L, XLinkRule.getValidRelease(db, v, 999999L, null, null));
    assertNull(XLinkRule.getValidRelease(db, v, null, "current", null));
    // tasks: the first needs a status, the next inherit what they don't set
    Member bob = TestRules.member("bob-x");
    Date due = XLinkRule.parseDueDate("2030-01-31");
    assertEquals(new Date(XLinkRule.parseDueDate("2030-01-31T00:00:00Z").getTime() + 18 * 3600000L), due);
    assertThrows(URIException.class, () -> task(v, null, null, null, null, false));
    XLink w1 = task(v, "Draft", "High", bob, due, false);
    XLink w2 = task(v, "Review", null, null, null, true);
    assertEquals(List.of("Review", "High", due, bob), List.of(w2.getStatus(), w2.getPriority(), w2.getDueDate(), w2.getAssignedTo()));
    assertSame(w1, URIRule.getRootWorkflowForURI(db, v));
    assertSame(w2, URIRule.getLatestWorkflowForURI(db, w1));
    assertEquals(List.of(w1, w2), URIRule.getWorkflowsForURI(db, v, null));
    assertTrue(XLinkRule.isTask(w1));
  }

  @Test
  void managesGroups() throws Exception {
    URI g = doc("/ps/rulex/g.psml", PSML, null);
    Group other = TestRules.group("rulex2", "p");
    XLink c = comment(g, group, null, "C", null);
    assertSame(group, XLinkRule.getMainGroup(c));
    assertFalse(XLinkRule.isPublic(c));
    assertTrue(XLinkRule.modifyGroups(db, c, List.of(other)));
    assertEquals(List.of(admin, other), XLinkRule.getGroups(c));
    assertEquals("rulex2", XLinkRule.getMainGroupName(c));
    assertTrue(XLinkRule.isPublic(c) && XLinkRule.belongsToGroup(c, other) && !XLinkRule.belongsToGroup(c, group));
    XLink reply = comment(g, group, null, "R", c.getId());
    // by name or id, only the XLinks in the source group
    assertEquals(List.of(reply.getId()),
        XLinkRule.modifyGroupsByURI(db, g, group, new String[] {"rulex", "" + other.getId()}, null));
    assertEquals(List.of(group, admin, other), XLinkRule.getGroups(reply));
    assertEquals(List.of(admin, other), XLinkRule.getGroups(c));
  }

  @Test
  void maintainsThreads() throws Exception {
    URI t = doc("/ps/rulex/th.psml", PSML, null);
    XLink root = comment(t, group, null, "Root", null);
    XLink r1 = comment(t, group, null, "R1", root.getId());
    XLink r2 = comment(t, group, null, "R2", r1.getId());
    XLinkRule.updateThreadEnd(root);
    assertSame(r2, root.getThreadEnd());
    assertTrue(XLinkRule.isIndexable(r1) && XLinkRule.archiveXLink(r2) && !XLinkRule.archiveXLink(r2));
    XLinkRule.updateThreadEnd(root);
    assertSame(r1, root.getThreadEnd());
    assertTrue(XLinkRule.unarchiveXLink(r2));
    LocatorRule.addXLinkToLocator(db, r2, LocatorRule.getLocatorByURIFragment(db, t, "f"), "file-attachment", "F", null);
    XLinkRule.moveAttachments(r2, r1);
    assertEquals(List.of(1, 0), List.of(r1.getLocatorsForXLinkCol().size(), r2.getLocatorsForXLinkCol().size()));
    XLinkRule.removeAttachments(db, r1);
    assertTrue(r1.getLocatorsForXLinkCol().isEmpty());
    // deleting the root, detached from itself as URIRule.deleteURI does: its first reply takes its place
    root.removeReplies(root);
    XLinkRule.deleteXLink(db, new Transaction(db), root, LocatorRule.getLocatorByXLink(root));
    assertNull(DatabaseQuery.getXLinkById(db, root.getId()));
    assertEquals(List.of(r2), List.copyOf(r1.getRepliesCol()).subList(1, 2));
    assertEquals("default", LocatorRule.getLocatorByXLink(r2).getFragment());
    XLinkRule.deleteXLink(db, r1);
    assertNull(DatabaseQuery.getXLinkById(db, r2.getId()));
  }

  @Test
  void deletingFirstCommentMovesItsRepliesToTheFirstReply() throws Exception {
    URI d = doc("/ps/rulex/del.psml", PSML, null);
    XLink c = comment(d, group, null, "C", null);
    XLink r1 = comment(d, group, null, "R1", c.getId());
    XLink r2 = comment(d, group, null, "R2", c.getId());
    XLinkRule.deleteXLink(db, new Transaction(db), c, LocatorRule.getLocatorByXLink(c));
    assertNull(DatabaseQuery.getXLinkById(db, c.getId()));
    assertEquals("default", LocatorRule.getLocatorByXLink(r1).getFragment());
    assertSame(r1, XLinks.getThreadRoot(r2));
  }

}
