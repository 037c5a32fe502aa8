package com.obvavik.base.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.PublicationConfig;
import org.obvavik.psml.toc.Reference;
import org.obvavik.psml.toc.XRefLoopException;
import org.xml.sax.SAXException;

/**
 * Tests the publication jobs: tables of contents (current, version, background updates), document trees,
 * configs, publication life cycle and look-ups, and content adjusted for a publication.
 */
@NonNullByDefault
public class PublicationsTest {

  private static final String HOST = "pub-l.local";
  private static final String CH = "<section id=\"title\"><fragment id=\"1\"><heading level=\"1\" numbered=\"true\">"
      + "Chapter</heading></fragment></section><section id=\"body\"><fragment id=\"2\"><heading level=\"2\" "
      + "numbered=\"true\">Part</heading><para numbered=\"true\">x</para></fragment></section>";
  private static final Member AUTHOR = new Member();
  private static final PublicationManager MANAGER = PublicationManager.singleton();

  private static @Nullable Database db;
  private static @Nullable Group group;
  private static @Nullable GroupURI guri;
  private static @Nullable Thread updates;

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    Database d = Database.open();
    db = d;
    HostRule.createHost(d, HOST, false);
    Group g = Group.create(d);
    g.setName("publ");
    group = g.insert(d);
    if (DatabaseQuery.getGroupByName(d, "admin") == null) {
      Group admin = Group.create(d);
      admin.setName("admin");
      admin.insert(d);
    }
    guri = GroupURIRule.addGroupURIForSchemeHostPortPath(d, null, List.of(), group, List.of(), "http", HOST, 80,
        "/ps/publ/*", false, true);
    // What the server does at start-up: listen to document changes and run the update thread
    ChangesManager.registerListener(UpdateQueue.singleton());
    updates = new Thread(new UpdateThread());
    updates.start();
  }

  @AfterAll
  static void stop() throws Exception {
    ChangesManager.deregisterListener(UpdateQueue.singleton());
    updates.interrupt();
    updates.join(10000);
  }

  private static URI doc(String path, String body) throws Exception {
    File file = new File(TestWebapp.documents(), "publ/" + path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("<document level=\"portable\">" + body + "</document>").getBytes(StandardCharsets.UTF_8));
    URI uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, "http", HOST, 80,
        "/ps/publ/" + path, null, null, path, "application/vnd.obvavik.psml+xml", null, true, List.of(guri));
    uri.setLastModified(new Date());
    return uri;
  }

  /** A root document embedding two chapters, and its xref links as the server stores them. */
  private static URI[] docs(String name) throws Exception {
    URI ch1 = doc(name + "/ch1.psml", CH);
    URI ch2 = doc(name + "/ch2.psml", CH);
    URI root = doc(name + "/root.psml", "<section id=\"content\"><xref-fragment id=\"2\">" + embed(ch1) + embed(ch2)
        + "</xref-fragment></section>");
    xref(root, ch1);
    xref(root, ch2);
    return new URI[] {root, ch1, ch2};
  }

  private static String embed(URI target) {
    return "<blockxref type=\"embed\" frag=\"default\" uriid=\"" + target.getId() + "\">x</blockxref>";
  }

  private static void xref(URI source, URI target) throws Exception {
    XLinkRule.createXRefXLink(group, "xref-document", "x", AUTHOR, null, "embed", true, null, "none", source, "2",
        target, "default", null, db);
  }

  private static UserDetails user(String groupName) {
    UserDetails.Builder user = new UserDetails.Builder();
    user.setFlags(groupName, "");
    return user.build();
  }

  private static String prefix(NumberedTOC toc, URI uri, int index) {
    return toc.getFragmentNumbering().getPrefix(uri.getId(), 1, "2", index).value;
  }

  @Test
  void numberedTOC() throws Exception {
    URI[] docs = docs("toc");
    Publication pub = Publications.create(db, AUTHOR, "pub-toc", docs[0], group, "default");
    NumberedTOC toc = MANAGER.getNumberedTOC(db, pub, true);
    assertEquals(Set.of(docs[0].getId(), docs[1].getId(), docs[2].getId()), Set.copyOf(toc.getPublicationTree().ids()));
    assertEquals("2.1.", prefix(toc, docs[2], 1));
    assertEquals("2.1.1.", prefix(toc, docs[2], 2));
    assertSame(toc, MANAGER.getNumberedTOC(db, pub, true));
    MANAGER.clearCachedTOC(pub);
    assertNotSame(toc, MANAGER.getNumberedTOC(db, pub, true));
    assertThrows(QueryFailedException.class, () -> MANAGER.getNumberedTOC(db,
        new Publication("x", 1, docs[0].getId(), null, "x", pub.getXLinkId(), 999999, "default"), true));
  }

  @Test
  void versionTOC() throws Exception {
    URI[] docs = docs("version");
    Publication pub = Publications.create(db, AUTHOR, "pub-version", docs[0], group, "default");
    XLinkRule.createVersionXLink(db, docs[0], "1.0", DatabaseQuery.getXLinkById(db, pub.getXLinkId()), AUTHOR,
        new Date(), new String[0], "First", group, Notify.SILENT, false);
    NumberedTOC toc = MANAGER.getNumberedTOC(db, pub, "1.0", docs[0]);
    assertEquals("1.1.", prefix(toc, docs[1], 1));
    assertSame(toc, MANAGER.getNumberedTOC(db, pub, "1.5", docs[0]));
    MANAGER.clearCachedTOCVersion(pub, "1.0");
    assertNotSame(toc, MANAGER.getNumberedTOC(db, pub, "1.0", docs[0]));
  }

  @Test
  void parsesDocumentTrees() throws Exception {
    String psml = "<document><section id=\"s\"><fragment id=\"1\"><heading level=\"2\">H</heading>"
        + "<blockxref type=\"transclude\" uriid=\"7\" frag=\"f\"/></fragment></section></document>";
    DocumentTree tree = MANAGER.parseDocument(new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)), 5, true);
    assertEquals(5, tree.id());
    Reference ref = tree.listReferences().get(0);
    assertEquals(Reference.Type.TRANSCLUDE, ref.type());
    assertEquals("f", ref.targetfragment());
    assertThrows(SAXException.class, () -> MANAGER.parseDocument(new ByteArrayInputStream(new byte[] {'<'}), 5, true));
    assertNull(MANAGER.parseDocument(db, 999999, group, true));
  }

  @Test
  void loadsPublicationConfig() throws Exception {
    Group project = Group.create(db);
    project.setOwnerDirectory("pubcfg-l");
    assertEquals(PublicationConfig.LevelAdjust.CONTENT, MANAGER.getPublicationConfig(project, "nosuch")
        .getHeadingLevelAdjust());
    File file = new File(TestWebapp.setup(), "WEB-INF/config/template/pubcfg-l/publication/manual/publication-config.xml");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "<publication-config><toc title-collapse=\"never\"/></publication-config>".getBytes());
    PublicationConfig config = MANAGER.getPublicationConfig(project, "manual");
    assertEquals(PublicationConfig.TitleCollapse.NEVER, config.getTocTitleCollapse());
    assertEquals(PublicationConfig.LevelAdjust.NUMBERING, config.getHeadingLevelAdjust());
    Files.write(file.toPath(), "<publication-config><toc title-collapse=\"bad\"/></publication-config>".getBytes());
    assertSame(config, MANAGER.getPublicationConfig(project, "manual"));
    MANAGER.reloadPublicationConfig(project, "manual");
    assertEquals(PublicationConfig.TitleCollapse.AUTO, MANAGER.getPublicationConfig(project, "manual")
        .getTocTitleCollapse());
  }

  @Test
  void updatesTOCInBackground() throws Exception {
    URI[] docs = docs("update");
    Publication pub = Publications.create(db, AUTHOR, "pub-update", docs[0], group, "default");
    NumberedTOC toc = MANAGER.getNumberedTOC(db, pub, true);
    Publications.updateURI(docs[0]);
    toc = awaitUpdate(pub, toc);
    assertEquals(List.of(pub), DatabaseQuery.getPublicationsByURI(db, docs[2].getId()));

    Files.write(new File(TestWebapp.documents(), "publ/update/ch1.psml").toPath(), ("<document><section id=\"b\">"
        + "<fragment id=\"2\"><heading level=\"1\" numbered=\"true\">New</heading>" + CH.substring(CH.indexOf("<heading",
        100)) + "</document>").getBytes(StandardCharsets.UTF_8));
    docs[1].setLastModified(new Date());
    Publications.updateURI(docs[1].getId());
    awaitUpdate(pub, toc);
    toc = MANAGER.getNumberedTOC(db, pub, true);
    assertEquals("1.", prefix(toc, docs[1], 1));

    ChangesManager.getInstance().deleteDocument(db, docs[2].getId(), null, docs[2].getPath(), List.of(group));
    toc = awaitUpdate(pub, toc);
    assertFalse(toc.getPublicationTree().containsTree(docs[2].getId()));
  }

  private static NumberedTOC awaitUpdate(Publication pub, NumberedTOC old) throws Exception {
    for (int i = 0; i < 200; i++) {
      NumberedTOC toc = MANAGER.getNumberedTOC(db, pub, false);
      if (toc != old) return toc;
      Thread.sleep(50);
    }
    throw new AssertionError("No update");
  }

  @Test
  void createsEditsAndDeletesPublications() throws Exception {
    URI[] docs = docs("edit");
    Publication pub = Publications.create(db, AUTHOR, "pub-edit", docs[0], group, "default");
    assertEquals(pub, DatabaseQuery.getPublicationByRootURI(db, docs[0], false));
    Publication moved = Publications.create(db, AUTHOR, "pub-edit", docs[1], group, "default");
    assertEquals(pub.getXLinkId(), moved.getXLinkId());
    assertNull(DatabaseQuery.getPublicationByRootURI(db, docs[0], false));
    Publication other = Publications.create(db, AUTHOR, "pub-other", docs[0], group, "default");

    Publication edited = Publications.edit(db, moved, "pub-edited", "manual");
    assertEquals("manual", DatabaseQuery.getPublicationByRootURI(db, docs[1], false).getType());
    assertThrows(URIException.class, () -> Publications.edit(db, edited, "pub-other", "manual"));

    assertEquals(Set.of(docs[1]), Publications.delete(db, edited));
    assertNull(DatabaseQuery.getPublicationByRootURI(db, docs[1], false));
    assertEquals("archive-publication", DatabaseQuery.getXLinkById(db, edited.getXLinkId()).getContentRole());
    Publications.deletePermanently(db, other);
    assertNull(DatabaseQuery.getXLinkById(db, other.getXLinkId()));
  }

  @Test
  void findsPublicationForDocument() throws Exception {
    URI[] docs = docs("find");
    URI lone = doc("find/lone.psml", CH);
    Publication pub = Publications.create(db, AUTHOR, "pub-find", docs[0], group, "default");
    NumberedTOC toc = MANAGER.getNumberedTOC(db, pub, true);
    Publications.updateURI(docs[0]);
    awaitUpdate(pub, toc);
    UserDetails member = user("publ");
    assertEquals(List.of(pub), Publications.getAncestorPublications(db, docs[1], member));
    assertEquals(List.of(), Publications.getAncestorPublications(db, docs[1], user("other")));
    assertEquals(pub, Publications.getDefaultPublication(db, docs[2], member, group, null, null));
    assertEquals(pub, Publications.getPublicationByPublicationIDGroup(db, "pub-find", group));
    assertEquals(pub, Publications.findValidURIPublication(db, "pub-find", false, docs[1]));
    assertNull(Publications.findValidURIPublication(db, "pub-find", false, lone));
    assertEquals("2.1.", prefix(Publications.getDefaultNumberedToc(db, docs[2].getId(), member), docs[2], 1));
    assertEquals("1.1.", prefix(Publications.getDefaultNumberedToc(db, lone.getId(), member), lone, 1));
    assertEquals(1, Publications.getDefaultPosition(db, docs[2], pub, null, 0, null));
    assertEquals(3, Publications.getDefaultPosition(db, docs[2], pub, null, 0, "3"));
  }

  @Test
  void validatesSortsAndPrints() {
    assertTrue(Publications.isValidPublicationID("a-B_9"));
    assertFalse(Publications.isValidPublicationID("a b") || Publications.isValidPublicationID("x".repeat(251)));
    assertTrue(Publications.isValidPublicationType("my_type"));
    assertFalse(Publications.isValidPublicationType("my-type"));
    Publication b = new Publication("b", 1, 2, null, "Same", 3, 4, "default");
    Publication a = new Publication("a", 1, 5, null, "Same", 6, 4, null);
    Publication z = new Publication("z", 1, 7, null, "Alpha", 8, 4, "manual");
    List<Publication> list = new ArrayList<>(List.of(b, a, z));
    Publications.sortByTitle(list);
    assertEquals(List.of(z, a, b), list);
    XMLOutputPrinter xml = new XMLOutputPrinter();
    Publications.print(a, new UniversalPrinter(xml));
    assertEquals("<publication id=\"a\" hostid=\"1\" rooturiid=\"5\" title=\"Same\" defaultgroupid=\"4\"/>",
        xml.toString());
  }

  @Test
  void adjustsContentForPublication() throws Exception {
    URI[] docs = docs("adjust");
    Publication pub = Publications.create(db, AUTHOR, "pub-adjust", docs[0], group, "default");
    String content = "<document level=\"portable\">" + CH.replace("x</para>", "<xref display=\"template\" "
        + "title=\"Q&amp;A {prefix} {heading}\" frag=\"2\" uriid=\"" + docs[1].getId() + "\">?</xref></para>") + "</document>";
    String adjusted = new String(DocumentContentResolver.adjustContent(db, pub, 1, docs[2], group, content, false, null,
        false, null, false, user("publ")).readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(adjusted.matches("<document( level=\"processed\"| position=\"1\"| publicationid=\"pub-adjust\"){3}>.*"),
        adjusted);
    assertTrue(adjusted.contains("<heading level=\"2\" numbered=\"true\" prefix=\"2.1.\">Part</heading>"), adjusted);
    assertTrue(adjusted.contains(">Q&amp;A 1.1. Part</xref>"), adjusted);
  }

  @Test
  void refusesEmbeddingLoops() throws Exception {
    URI[] docs = docs("loop");
    Files.write(new File(TestWebapp.documents(), "publ/loop/ch1.psml").toPath(), ("<document><section id=\"c\">"
        + "<xref-fragment id=\"2\">" + embed(docs[0]) + "</xref-fragment></section></document>").getBytes());
    xref(docs[1], docs[0]);
    Publication pub = Publications.create(db, AUTHOR, "pub-loop", docs[0], group, "default");
    assertThrows(XRefLoopException.class, () -> MANAGER.getNumberedTOC(db, pub, true));
  }
}
