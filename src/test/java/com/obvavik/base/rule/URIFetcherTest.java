package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.HOST;
import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.db.Database;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Fetches the bytes of documents: files, PSML held in the database, folders and web shortcuts.
 */
class URIFetcherTest {

  private static String read(URIFetcher fetcher) throws Exception {
    try (fetcher) {
      return new String(fetcher.getContent().readAllBytes()) + "|" + fetcher.getContentType() + "|" + fetcher.getContentLength();
    }
  }

  @Test
  void fetchesDocuments() throws Exception {
    Database db = TestRules.db();
    TestRules.group("rulef", null);
    URI file = TestRules.doc("/ps/rulef/a.xml", "application/xml", "<a/>");
    MockHttpServletRequest req = new MockHttpServletRequest();
    req.setSession(new MockHttpSession());
    InternalURIFetcher f = new InternalURIFetcher(file, req);
    assertEquals(URIFetcherStatus.SUCCESS, f.getStatus());
    assertEquals(new File(TestWebapp.documents(), "rulef/a.xml").lastModified(), f.getLastModified());
    assertEquals("<a/>|application/xml|4", read(f));
    // PSML held by the document's history, a folder, a missing file
    URI psml = TestRules.doc("/ps/rulef/p.psml", TestRules.PSML, null);
    URIRule.addURIHistoryXLink(psml, TestRules.member("ann-f"), null, null, "creation", null, null, null,
        "<document/>".getBytes(), db);
    assertEquals("<document/>|application/vnd.obvavik.psml+xml|11", read(new InternalURIFetcher(psml, null)));
    assertEquals("|folder|0", read(new InternalURIFetcher(TestRules.doc("/ps/rulef/d", "folder", null), null)));
    URI missing = TestRules.doc("/ps/rulef/m.xml", null, null);
    assertEquals(URIFetcherStatus.NOT_FOUND, new InternalURIFetcher(missing, null).getStatus());
    // external: an Internet shortcut
    assertEquals("[InternetShortcut]\nURL=https://e.example/a|text/url|42", read(new ExternalURIFetcher("https://e.example/a", req)));
    // access to a group's folder, cached in the session by the permissions at login
    GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), TestRules.group("rulef2", null), List.of(),
        "https", HOST, 443, "/ps/rulef2/*", false, true);
    GroupURIData data = new GroupURIData();
    data.setScheme(guri.getScheme());
    data.setHostName(guri.getHost().getName());
    data.setPort(guri.getPort());
    data.setPath(guri.getPath());
    new WebTransaction(req.getSession(), "Login", false).add("cachedGroupURIs", List.of(data));
    assertTrue(new ExternalURIFetcher("https://rules-q.local/ps/rulef2/b.xml", req).getCachedAccess());
    assertTrue(new ExternalURIFetcher("https://rules-q.local/ps/rulef2", req).getCachedAccess());
    assertFalse(new ExternalURIFetcher("http://rules-q.local/ps/rulef2/b.xml", req).getCachedAccess());
    assertFalse(new InternalURIFetcher(file, req).getCachedAccess());
  }

}
