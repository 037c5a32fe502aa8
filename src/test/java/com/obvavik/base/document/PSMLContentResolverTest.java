package com.obvavik.base.document;

import static com.obvavik.base.document.TestDocuments.GROUP;
import static com.obvavik.base.document.TestDocuments.PSML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.Database;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.Test;

/**
 * Tests building a document's PSML from the store and its file, and loading the fragments of a PSML file.
 */
@NonNullByDefault
public class PSMLContentResolverTest {

  static final String DOC = "<document level=\"portable\"><documentinfo><uri title=\"T\"/></documentinfo>"
      + "<fragmentinfo structure-modified=\"2021-01-01T00:00:00Z\"><locator fragment=\"2\" modified=\"2021-02-02T00:00:00Z\">"
      + "<labels>l1</labels><notes><note id=\"9\" title=\"N\"><content>Check</content></note></notes></locator></fragmentinfo>"
      + "<section id=\"a\"><fragment id=\"1\"><para>One</para></fragment></section>"
      + "<section id=\"b\"><fragment id=\"2\"><para>Two</para></fragment><fragment id=\"3\" deleted=\"true\"/>"
      + "<media-fragment id=\"4\" mediatype=\"application/xml\"><fragment id=\"inner\"/></media-fragment></section></document>";

  static String content(PSMLContentResolver resolver) throws Exception {
    return new String(resolver.getContent().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void buildsDocumentFromStoreAndFile() throws Exception {
    Database db = TestDocuments.db();
    URI uri = TestDocuments.document("build.psml", PSML, DOC);
    TestDocuments.edit(uri, "2", "<fragment id=\"2\"><para>Two edited</para></fragment>", 2);
    XLinkRule.createStructureXLink(uri, TestDocuments.group(), db, "<document><section id=\"b\"><fragment-ref id=\"2\"/>"
        + "</section><section id=\"a\"><fragment-ref id=\"1\"/></section></document>", TestDocuments.author(),
        new Date(System.currentTimeMillis() + 3000), "Structure");
    String psml = content(new PSMLContentResolver(db, uri, GROUP));
    assertTrue(psml.contains("version=\"current\" level=\"portable\"><documentinfo>"), psml);
    assertTrue(psml.contains("<section id=\"b\"><fragment id=\"2\"><para>Two edited</para></fragment></section>"
        + "<section id=\"a\"><fragment id=\"1\"><para>One</para></fragment></section>"), psml);
    PSMLContentResolver fragment = new PSMLContentResolver(db, uri, GROUP);
    fragment.setFragment("1", null, false, false);
    assertEquals("<fragment id=\"1\"><para>One</para></fragment>", content(fragment));
    PSMLContentResolver located = new PSMLContentResolver(db, uri, GROUP);
    located.setFragment("2", null, true, true);
    psml = content(located);
    assertTrue(psml.matches("<document-fragment><locator id=\"\\d+\" fragment=\"2\" editid=\"\\d+\" modified=\"[^\"]+\"/>"
        + "<fragment id=\"2\"><para>Two edited</para></fragment></document-fragment>"), psml);
    XLink media = XLinkRule.createEditXLink(uri, "4", "Edit", "Documentation", null, true, TestDocuments.group(), null, null,
        "a < b", "text/plain", new Date(System.currentTimeMillis() + 2000), TestDocuments.author(), db);
    PSMLContentUtils.setFragmentType(media, "note");
    PSMLContentResolver text = new PSMLContentResolver(db, uri, GROUP);
    text.setFragment("4", null, false, false);
    assertEquals("<media-fragment id=\"4\" type=\"note\" mediatype=\"text/plain\">a &lt; b</media-fragment>", content(text));
    PSMLContentResolver metadata = new PSMLContentResolver(db, uri, GROUP);
    metadata.setFragment("default", null, true, false);
    assertEquals("<metadata/>", content(metadata));
    PSMLContentResolver original = new PSMLContentResolver(db, uri, GROUP);
    original.setReleaseId(0L);
    psml = content(original);
    assertTrue(psml.contains("version=\"original\""), psml);
    assertTrue(psml.contains("<fragment id=\"2\" labels=\"l1\"><para>Two</para></fragment>"
        + "<media-fragment id=\"4\" mediatype=\"application/xml\"><fragment id=\"inner\"/></media-fragment></section>"), psml);
    PSMLContentResolver missing = new PSMLContentResolver(db, uri, GROUP);
    missing.setFragment("7", null, true, false);
    assertEquals("<document-fragment/>", content(missing));
    assertThrows(URIException.class, () -> new PSMLContentResolver(db, uri, "no-such-group-k").getContent());
  }

  @Test
  void includesDraftOfMember() throws Exception {
    Database db = TestDocuments.db();
    URI uri = TestDocuments.document("draft.psml", PSML, DOC);
    XLink draft = TestDocuments.edit(uri, "1", "<fragment id=\"1\"><para>One draft</para></fragment>", 2);
    draft.setStatus("Documentation-Draft");
    PSMLContentResolver resolver = new PSMLContentResolver(db, uri, GROUP);
    resolver.setFragment("1", TestDocuments.author().getId(), true, false);
    String psml = content(resolver);
    assertTrue(psml.startsWith("<document-fragment draft=\"true\">"), psml);
    assertTrue(psml.endsWith("<fragment id=\"1\"><para>One draft</para></fragment></document-fragment>"), psml);
    PSMLContentResolver others = new PSMLContentResolver(db, uri, GROUP);
    others.setFragment("1", null, false, false);
    assertEquals("<fragment id=\"1\"><para>One</para></fragment>", content(others));
  }

  @Test
  void loadsFragments() throws Exception {
    PSMLFragmentLoader loader = new PSMLFragmentLoader();
    XMLHelpers.parse(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)), loader);
    assertEquals(Set.of("1", "2", "4"), Set.copyOf(loader.getFragments()));
    assertEquals("<fragment id=\"2\"><para>Two</para></fragment>", loader.getFragmentContent("2"));
    assertEquals("<media-fragment id=\"4\" mediatype=\"application/xml\"><fragment id=\"inner\"/></media-fragment>",
        loader.getFragmentContent("4"));
    assertNull(loader.getFragmentContent("3"));
    assertEquals("l1", loader.getLabels("2"));
    assertEquals("<labels>l1</labels><notes><note title=\"N\"><content>Check</content></note></notes>",
        loader.getLocatorContent("2"));
    assertEquals("2021-02-02T00:00:00Z", loader.getModifiedDate("2"));
    assertEquals("2021-01-01T00:00:00Z", loader.getStructureModifiedDate());
  }

}
