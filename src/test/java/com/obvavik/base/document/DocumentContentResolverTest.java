package com.obvavik.base.document;

import static com.obvavik.base.document.TestDocuments.GROUP;
import static com.obvavik.base.document.TestDocuments.PSML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.Test;

/**
 * Tests getting a document's content, its cache, comparing versions or documents, and adjusting
 * the content for a publication.
 */
@NonNullByDefault
public class DocumentContentResolverTest {

  static String doc(String text) {
    return "<document type=\"references\" level=\"portable\">"
        + "<fragmentinfo><locator fragment=\"2\" modified=\"2020-01-01T00:00:00Z\"><labels>l1</labels></locator></fragmentinfo>"
        + "<section id=\"title\"><fragment id=\"1\"><heading level=\"1\" numbered=\"true\">Intro</heading><para>x</para>"
        + "<heading level=\"2\" numbered=\"true\">Sub</heading></fragment></section>"
        + "<section id=\"content\"><fragment id=\"2\"><para>" + text + "</para></fragment></section></document>";
  }

  static String content(DocumentContentResolver resolver) throws Exception {
    return new String(resolver.getContent(TestDocuments.db()).readAllBytes(), StandardCharsets.UTF_8);
  }

  static String content(URI uri) throws Exception {
    return content(new DocumentContentResolver(uri.getId(), GROUP));
  }

  @Test
  void getsContent() throws Exception {
    URI uri = TestDocuments.document("get.psml", PSML, doc("Hello world"));
    String psml = content(uri);
    assertTrue(psml.startsWith("<document id=\"" + uri.getId() + "\" schemaversion=\"1.4\""), psml);
    assertTrue(psml.contains("path=\"/ps/docsk/get.psml\""), psml);
    assertTrue(psml.contains("<locator fragment=\"2\" modified=\"2020-01-01T00:00:00Z\"><labels>l1</labels></locator>"), psml);
    assertTrue(psml.contains("<fragment id=\"2\" labels=\"l1\"><para>Hello world</para></fragment>"), psml);
    DocumentContentResolver fragment = new DocumentContentResolver(uri.getId(), GROUP);
    fragment.setFragment("2");
    fragment.setFragmentInfo(true);
    assertEquals("<document-fragment><locator fragment=\"2\" modified=\"2020-01-01T00:00:00Z\"><labels>l1</labels>"
        + "</locator><fragment id=\"2\" labels=\"l1\"><para>Hello world</para></fragment></document-fragment>",
        content(fragment));
    URI text = TestDocuments.document("notes.txt", "text/plain", "plain notes");
    DocumentContentResolver raw = new DocumentContentResolver(text.getId(), GROUP);
    assertEquals("plain notes", content(raw));
    assertEquals(URIFetcherStatus.SUCCESS, raw.getStatus());
    // refusals
    assertThrows(URIException.class, () -> content(new DocumentContentResolver(-5L, GROUP)));
    DocumentContentResolver release = new DocumentContentResolver(uri.getId(), GROUP);
    release.setReleaseId(-7L);
    assertEquals("Not a valid version id -7", assertThrows(URIParamException.class, () -> content(release)).getMessage());
  }

  @Test
  void looksAfterCache() throws Exception {
    URI uri = TestDocuments.document("cache.psml", PSML, doc("First"));
    Date modified = new Date(1600000000000L);
    uri.setLastModified(modified);
    assertTrue(content(uri).contains("First"));
    File file = new File(TestWebapp.documents(), GROUP + "/cache.psml");
    Files.writeString(file.toPath(), doc("Second"));
    assertTrue(content(uri).contains("First"), "served from the cache");
    Long groupid = TestDocuments.group().getId();
    DocumentContentResolver status = new DocumentContentResolver(uri.getId(), GROUP, groupid);
    status.modifyStatusInCache("Approved", new Date(0), new Date(1700000000000L));
    assertFalse(content(uri).contains("Approved"), "only when the cached copy is as modified");
    status.modifyStatusInCache("Approved", modified, new Date(1700000000000L));
    uri.setLastModified(new Date(1700000000000L));
    String cached = content(uri);
    assertTrue(cached.contains("date=\"2023-11-14T22:13:20Z\" status=\"Approved\" version=\"current\""), cached);
    assertTrue(cached.contains("First"));
    new DocumentContentResolver(uri.getId(), GROUP).clearCacheDocument(TestDocuments.db());
    assertTrue(content(uri).contains("Second"));
    Files.writeString(file.toPath(), doc("Third"));
    new DocumentContentResolver(uri.getId(), GROUP, groupid).clearCacheDocument((Long) null);
    assertTrue(content(uri).contains("Third"));
    Files.writeString(file.toPath(), doc("Fourth"));
    DocumentContentResolver.clearCacheAllDocuments();
    assertTrue(content(uri).contains("Fourth"));
    // a release made since: cached with the current content
    XLink version = XLinkRule.createVersionXLink(TestDocuments.db(), uri, "1.0", null, TestDocuments.author(),
        new Date(1800000000000L), new String[0], "", TestDocuments.group(), Notify.SILENT, false);
    assertTrue(content(uri).contains("Fourth"));
    Files.writeString(file.toPath(), doc("Fifth"));
    DocumentContentResolver release = new DocumentContentResolver(uri.getId(), GROUP);
    release.setReleaseId(version.getId());
    String released = content(release);
    assertTrue(released.contains("version=\"1.0\"") && released.contains("Fourth"), released);
    assertThrows(IllegalStateException.class, () -> new DocumentContentResolver(uri.getId(), GROUP).clearCacheDocument((Long) null));
    assertThrows(URIException.class, () -> new DocumentContentResolver(uri.getId(), GROUP).modifyStatusInCache("x", modified, modified));
  }

  @Test
  void comparesVersions() throws Exception {
    Database db = TestDocuments.db();
    URI uri = TestDocuments.document("compare.psml", PSML, doc("Hello world"));
    TestDocuments.edit(uri, "2", "<fragment id=\"2\"><para>Hello there world</para></fragment>", 2);
    DocumentContentResolver split = new DocumentContentResolver(uri.getId(), GROUP);
    split.setCompareId(0L, PSMLCompareHandler.DiffType.SPLIT);
    String psml = content(split);
    assertTrue(psml.contains("<compareto version=\"original\""), psml);
    assertTrue(psml.contains("<compare><labels>l1</labels><content><fragment id=\"2\" labels=\"l1\"><para>Hello world</para>"), psml);
    assertTrue(psml.contains("<para>Hello<diff:ins> there</diff:ins> world</para>"), psml);
    DocumentContentResolver combined = new DocumentContentResolver(uri.getId(), GROUP);
    combined.setCompareId(0L, PSMLCompareHandler.DiffType.COMBINED);
    psml = content(combined);
    assertTrue(psml.contains("<para>Hello <diff:ins>there </diff:ins>world</para></fragment></diff>"), psml);
    DocumentContentResolver fragment = new DocumentContentResolver(uri.getId(), GROUP);
    fragment.setFragment("2");
    fragment.setCompareId(0L, PSMLCompareHandler.DiffType.SPLIT);
    psml = content(fragment);
    assertTrue(psml.startsWith("<document-fragment><locator id=\""), psml);
    assertTrue(psml.endsWith("<para>Hello<diff:ins> there</diff:ins> world</para></fragment></document-fragment>"), psml);
    // a document compared with another one that has the same content
    URI same = TestDocuments.document("same.psml", PSML, doc("Hello world"));
    URI other = TestDocuments.document("other.psml", PSML, doc("Hello world"));
    DocumentContentResolver documents = new DocumentContentResolver(same.getId(), GROUP);
    documents.setCompareDocument(other.getId(), GROUP);
    documents.setCompareId(-1L, PSMLCompareHandler.DiffType.SPLIT);
    psml = content(documents);
    assertTrue(psml.contains("<compareto version=\"current\""), psml);
    assertFalse(psml.contains("<compare>"), psml);
    // a compare version is looked up on the other document, not on this one
    XLinkRule.createVersionXLink(db, other, "1.0", null, TestDocuments.author(), new Date(), new String[0], "",
        TestDocuments.group(), Notify.SILENT, false);
    DocumentContentResolver version = new DocumentContentResolver(same.getId(), GROUP);
    version.setCompareDocument(other.getId(), GROUP);
    version.setCompareId(-1L, PSMLCompareHandler.DiffType.SPLIT);
    version.setCompareVersion("1.0");
    psml = content(version);
    assertTrue(psml.contains("<compareto version=\"1.0\""), psml);
    // refusals
    DocumentContentResolver bad = new DocumentContentResolver(uri.getId(), GROUP);
    bad.setCompareDocument(-3L, GROUP);
    assertThrows(URIParamException.class, () -> bad.getContent(db));
    TestWebapp.setGlobal("diffXMaxEvents", "10");
    try {
      DocumentContentResolver large = new DocumentContentResolver(uri.getId(), GROUP);
      large.setCompareId(0L, PSMLCompareHandler.DiffType.COMBINED);
      URICompareException ex = assertThrows(URICompareException.class, () -> large.getContent(db));
      assertTrue(ex.getMessage().startsWith("Try side-by-side comparison instead: Failed to run diffX for fragment 2"), ex.getMessage());
    } finally {
      TestWebapp.setGlobal("diffXMaxEvents", null);
    }
  }

  @Test
  void adjustsForPublication() throws Exception {
    URI uri = TestDocuments.document("pub.psml", PSML, doc("Hello world"));
    Publication pub = new Publication("pub-k", uri.getHost().getId(), uri.getId(), null, "Pub", -1L,
        TestDocuments.group().getId(), "default");
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), GROUP);
    resolver.setPublication(pub, 1, false);
    String psml = content(resolver);
    assertTrue(psml.contains("level=\"processed\" position=\"1\" publicationid=\"pub-k\""), psml);
    assertTrue(psml.contains("<heading level=\"1\" numbered=\"true\" prefix=\"1.\">Intro</heading><para>x</para>"
        + "<heading level=\"2\" numbered=\"true\" prefix=\"1.1.\">Sub</heading>"), psml);
  }

}
