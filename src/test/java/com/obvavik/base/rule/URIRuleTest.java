package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.HOST;
import static com.obvavik.base.rule.TestRules.PSML;
import static com.obvavik.base.rule.TestRules.doc;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hosts and document records: creation from URLs, group folders and owners, paths, classification, history,
 * fragments and sharing.
 */
@NonNullByDefault
class URIRuleTest {

  private static Database db;
  private static Group main;
  private static Group sub;

  @BeforeAll
  static void setup() throws Exception {
    db = TestRules.db();
    main = TestRules.group("ruleu", null);
    sub = TestRules.group("ruleu-sub", null);
    TestWebapp.setGlobal("servletPrefix", "/ps/servlet");
  }

  @AfterAll
  static void reset() throws Exception {
    TestWebapp.setGlobal("servletPrefix", null);
  }

  private static URI fromURL(String url, String docid, boolean external) throws Exception {
    return URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, new URL(url), docid, null, null, null, null, external);
  }

  private static UserDetails user(String group) {
    return new UserDetails.Builder().setFlags(group, "").build();
  }

  @Test
  void registersAndResolvesHosts() throws Exception {
    Host host = HostRule.createHost(db, "Host-H.Rules.local", true);
    assertEquals("host-h.rules.local", host.getName());
    assertTrue(host.isExternal());
    assertSame(host, HostRule.resolveHost(db, "HOST-H.rules.local."));
    HostAlias alias = new HostAlias().set("name", "alias-h.rules.local");
    alias.setHost(host);
    alias.insert(db);
    assertEquals("host-h.rules.local", HostRule.resolveAlias(db, "Alias-H.rules.local.."));
    assertSame(host, HostRule.resolveHost(db, "alias-h.rules.local"));
    assertEquals("other.local", HostRule.resolveAlias(db, "Other.local."));
    assertNull(HostRule.resolveHost(db, "other.local"));
    assertThrows(DatabaseException.class, () -> HostRule.createHost(db, "host-h.RULES.local", false));
    assertThrows(IllegalArgumentException.class, () -> HostRule.createHost(db, "a/b", false));
  }

  @Test
  void createsDocumentsFromURLs() throws Exception {
    URI a = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, new URL("http://RULES-Q.local/ps/ruleu/a.psml"),
        "doc-a", "psml-default-x", "About A", "Title A", PSML);
    assertEquals(List.of(HOST, 80, "/ps/ruleu/a.psml", "doc-a", "Title A"),
        List.of(a.getHost().getName(), a.getPort(), a.getPath(), a.getDocID(), a.getUserTitle()));
    assertEquals(main.getGroupURIsCol(), a.getGroupURIsCol());
    assertEquals("x,y", URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, "http", HOST, 80,
        "/ps/ruleu/l.psml", null, null, null, PSML, new String[] {"x", " y", "x"}, true).getLabels());
    assertSame(a, URIRule.getURIByURL(db, new URL("http://rules-q.local:80/ps/ruleu/A.psml")));
    assertSame(a, fromURL("http://rules-q.local/ps/ruleu/a.psml", null, false));
    assertEquals("http://rules-q.local/ps/ruleu/a.psml", URIRule.getURIString(a));
    assertEquals(new URL("http://rules-q.local/ps/ruleu/a.psml/x/y"), URIRule.computeURL("http://rules-q.local/ps/ruleu/a.psml/x/y", db));
    // outside any group folder: no record
    assertNull(fromURL("http://rules-q.local/ps/none/b.psml", null, false));
    // external: the host is made external, paths keep their case
    URI ext = fromURL("https://Ext-Q.example/Page?x=1", null, true);
    assertTrue(ext.getExternal());
    assertEquals(443, ext.getPort());
    assertSame(ext, URIRule.getURIByURL(db, new URL("https://ext-q.example/Page?x=1")));
    assertNull(URIRule.getURIByURL(db, new URL("https://ext-q.example/page?x=1")));
    // refusals
    assertThrows(DatabaseException.class, () -> fromURL("http://rules-q.local/ps/ruleu/c.psml", "bad id!", false));
    assertThrows(DatabaseException.class, () -> doc("/ps/ruleu/a.psml", PSML, null));
    assertThrows(DatabaseException.class, () -> URIRule.createURIForSchemeHostPortPathUserTitle(db, null, "http", "none.local", 80,
        "/x", null, false));
  }

  @Test
  void findsOwningGroups() throws Exception {
    URI x = doc("/ps/ruleu/sub/x.psml", PSML, null);
    GroupURI mainDef = GroupURIRule.getDefaultGroupURI(main);
    GroupURI subDef = GroupURIRule.getDefaultGroupURI(sub);
    assertEquals(List.of(subDef, mainDef), URIRule.matchGroupURIs(db, "http", HOST, 80, "/ps/ruleu/SUB/x.psml"));
    // the longest default group owns the document, the user's own default group displays it
    assertSame(sub, URIRule.getDefaultGroupForURI(x));
    assertSame(sub, URIRule.getDefaultGroupForURL(db, new URL("http://rules-q.local/ps/ruleu/sub/y.psml")));
    assertSame(sub, URIRule.getGroupForURI(db, x.getId(), user("nobody")));
    assertSame(main, URIRule.getGroupForURI(db, x.getId(), user("ruleu")));
    assertSame(main, URIRule.getGroupForURI(db, x.getId()));
    assertTrue(URIRule.belongsToGroup(db, x.getId(), "ruleu-sub"));
    assertTrue(URIRule.isDefaultGroup(x, main));
    assertFalse(URIRule.isDefaultGroup(doc("/ps/ruleu/subx.psml", PSML, null), sub));
    // moved out of the sub-folder: the links follow
    x.setPath("/ps/ruleu/x.psml");
    URIRule.updateGroupURIs(db, x);
    assertEquals(List.of(mainDef), x.getGroupURIsCol());
    assertSame(main, URIRule.getDefaultGroupForURINonNull(x));
    URI ext = fromURL("http://ext-o.example/", null, true);
    assertThrows(QueryFailedException.class, () -> URIRule.getDefaultGroupForURINonNull(ext));
    assertSame(main, URIRule.getGroupForURI(db, ext.getId(), user("ruleu")));
  }

  @Test
  void mapsPathsAndNames() throws Exception {
    File docs = TestWebapp.documents();
    assertEquals(new File(docs, "ruleu/a b.psml").getPath(), URIRule.getRealPath("/ps/ruleu/a%20b.psml"));
    assertEquals(new File(TestWebapp.setup(), "WEB-INF/x.xml").getPath(), URIRule.getRealPath("/ps/WEB-INF/x.xml"));
    assertArrayEquals(new String[] {"a b", ".psml"}, URIRule.getFilename(doc("/ps/ruleu/a%20b.psml", null, null)));
    assertEquals("image/png", URIRule.getContentType(doc("/ps/ruleu/p.png", null, null)));
    URI styled = doc("/ps/ruleu/s.psml", PSML, null);
    styled.setBehavior("psml-book-x");
    assertEquals(List.of("psml", "book"), List.of(URIRule.getStyleFormat(styled), URIRule.getStyleConfig(styled)));
    styled.setBehavior("psml");
    assertNull(URIRule.getBehavior(styled));
    assertTrue(URIRule.isValidDocumentID("a_b-1") && URIRule.isValidDocumentType("a_1"));
    assertFalse(URIRule.isValidDocumentID("a b") || URIRule.isValidDocumentID("x".repeat(101)) || URIRule.isValidDocumentType("a-b"));
  }

  @Test
  void classifiesURLs() throws Exception {
    assertFalse(URIRule.isExternal(new URL("http://rules-q.local/ps/ruleu/a.psml"), db));
    assertTrue(URIRule.isExternal(new URL("http://rules-q.local/other/a.psml"), db));
    assertTrue(URIRule.isExternal(new URL("http://rules-q.local/ps/uri/12.html"), db));
    assertTrue(URIRule.isExternal(new URL("http://unknown.local/ps/a.psml"), db));
    assertTrue(URIRule.isURLPSSource("http://rules-q.local/ps/uri/12.html", db));
    assertFalse(URIRule.isURLPSSource("http://rules-q.local/ps/ruleu/a.psml", db));
    URI archived = doc("/ps/ruleu/archive/old.psml", PSML, null);
    assertTrue(URIRule.isArchived(archived));
    assertFalse(URIRule.isArchived(doc("/ps/ruleu/x/archive/old.psml", PSML, null)));
    assertFalse(URIRule.isArchivedGroup(archived));
  }

  @Test
  void keepsHistory() throws Exception {
    URI h = doc("/ps/ruleu/h.psml", PSML, null);
    Member ann = TestRules.member("ann-u");
    URIRule.addURIHistoryXLink(h, ann, h.getDateCreated(), "creation", new String[] {"new"}, db);
    XLink root = h.getXLink();
    assertEquals("uri-properties", root.getContentRole());
    assertSame(root, URIRule.getURIXLink(h, 0L, db));
    h.setDescription("About H");
    URIRule.addURIHistoryXLink(h, TestRules.member("bob-u"), null, null, "move", null, "/ps/ruleu/g.psml", "2.0",
        "<document/>".getBytes(), db);
    assertEquals("Documentation-Old", root.getStatus());
    assertEquals("<document/>", root.getContents().next().getData());
    assertEquals(List.of("2.0"), URIRule.getURIPropertyValues(h, db, "version"));
    assertEquals(List.of("About H"), URIRule.getURIPropertyValues(h, db, "description"));
    URIRule.setURIProperty(h, db, "k", List.of("v"));
    assertEquals(List.of("v"), URIRule.getURIPropertyValues(h, db, "k"));
    assertSame(ann, URIRule.getOriginalAuthor(h, db));
    // the general discussion of a group, made once its folder exists
    assertNull(URIRule.getURIForGeneralDiscussion(db, null, sub));
    GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), sub, List.of(), "http", HOST, 80,
        "/ps/servlet/com.obvavik.general/" + sub.getId() + "/*", false, true);
    URI general = URIRule.getURIForGeneralDiscussion(db, null, sub);
    assertEquals("/ps/servlet/com.obvavik.general/" + sub.getId(), general.getPath());
    assertSame(general, URIRule.getURIForGeneralDiscussion(db, null, sub));
  }

  @Test
  void checksFragments() throws Exception {
    URI f = doc("/ps/ruleu/f.psml", PSML, null);
    assertTrue(URIRule.hasFragment(f, main, "any", db));
    XLinkRule.createStructureXLink(f, main, db, "<document><section id=\"s\"><fragment id=\"f1\"/></section></document>",
        TestRules.member("cy-u"), null, "F");
    assertEquals(List.of("f1"), URIRule.loadFragments(f, main, false, db));
    assertTrue(URIRule.hasFragment(f, main, "f1", db));
    assertFalse(URIRule.hasFragment(f, main, "f2", db));
    assertFalse(URIRule.isInvalidFragment(f, main, "f1", db));
    assertTrue(URIRule.isInvalidFragment(f, main, "F1", db));
    assertTrue(URIRule.isInvalidFragment(f, main, "Default", db));
  }

  @Test
  void describesSharing() throws Exception {
    URI s = doc("/ps/ruleu/shared/s.psml", PSML, null);
    Group other = TestRules.group("ruleu2", null);
    Group hidden = TestRules.group("ruleu3", null);
    GroupURI shared = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), other, List.of(), "http", HOST, 80,
        "/ps/ruleu/shared/*", false, false);
    GroupURIRule.addGroupURIToGroup(hidden, shared, true, db);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.writeURISharingDetails(s.getId(), user("ruleu2"), db);
    assertEquals("<sharing status=\"shared\" hidden=\"1\"><share editable=\"false\" addcomments=\"true\"><group name=\"ruleu2\"/>"
        + "</share><share owner=\"true\" editable=\"false\" addcomments=\"false\"><group name=\"ruleu\"/></share></sharing>",
        out.toString().replaceAll(" (id|access|common)=\"\\w+\"", ""));
  }

  @Test
  void deletesDocuments() throws Exception {
    URI d = doc("/ps/ruleu/del/d.psml", PSML, "<document/>");
    URIRule.addURIHistoryXLink(d, TestRules.member("dee-u"), db);
    XLinkRule.createStructureXLink(d, main, db, "<document/>", TestRules.member("dan-u"), null, "D");
    URIRule.deleteURI(db, d);
    assertNull(URIRule.getURIByURL(db, new URL("http://rules-q.local/ps/ruleu/del/d.psml")));
    URIRule.deleteDirectory("/ps/ruleu/del");
    assertFalse(new File(TestWebapp.documents(), "ruleu/del").exists());
  }

}
