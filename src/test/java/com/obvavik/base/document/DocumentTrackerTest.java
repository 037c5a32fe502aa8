package com.obvavik.base.document;

import static com.obvavik.base.document.TestDocuments.GROUP;
import static com.obvavik.base.document.TestDocuments.PSML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Tests tracking the changes of a document by author and listing the edit history of a fragment.
 */
@NonNullByDefault
public class DocumentTrackerTest {

  static final String DOC = "<document level=\"portable\"><section id=\"a\"><fragment id=\"1\"><para>One</para></fragment>"
      + "<fragment id=\"2\"><para>Hello world</para></fragment></section></document>";

  static XLink edit(URI uri, String text, int seconds, Member author) throws Exception {
    return XLinkRule.createEditXLink(uri, "2", "Edit", "Documentation", null, true, TestDocuments.group(), null, null,
        "<fragment id=\"2\"><para>" + text + "</para></fragment>", PSML, new Date(System.currentTimeMillis() + seconds * 1000L),
        author, TestDocuments.db());
  }

  static String print(List<FragmentTracker.Edit> edits) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    XMLOutputPrinter out = new XMLOutputPrinter(xml);
    edits.forEach(e -> e.print(out));
    out.flush();
    return xml.toString();
  }

  @Test
  void tracksChangesByAuthor() throws Exception {
    Database db = TestDocuments.db();
    URI uri = TestDocuments.document("track.psml", PSML, DOC);
    Member bob = new Member().set("firstName", "Bob").set("username", "bob-docsk").insert(db);
    XLink first = edit(uri, "Hello there world", 2, TestDocuments.author());
    XLink second = edit(uri, "Hello there big world", 4, bob);
    DocumentTracker tracker = new DocumentTracker(uri, TestDocuments.group(), db, null, false);
    tracker.setLimitIds(0, -1);
    XMLStringWriter out = new XMLStringWriter(XML.NamespaceAware.Yes);
    tracker.track(out);
    String psml = out.toString();
    assertTrue(psml.contains("<compareto version=\"original\""), psml);
    assertTrue(psml.contains("<structure><document><section id=\"a\"><fragment-ref id=\"1\"/><fragment-ref id=\"2\"/>"
        + "</section></document></structure>"), psml);
    assertTrue(psml.contains("<edits><edit id=\"") && psml.contains("<edit id=\"" + first.getId() + "\"")
        && psml.contains("<edit id=\"" + second.getId() + "\""), psml);
    assertTrue(psml.contains("<para diff:insert=\"" + first.getId() + "\"><track:ins editid=\"" + first.getId()
        + "\">Hello there </track:ins><track:ins editid=\"" + second.getId() + "\">big </track:ins><track:ins editid=\""
        + first.getId() + "\">world</track:ins></para>"), psml);
    assertTrue(psml.contains("<fragment xmlns:diff=\"https://www.obvavik.org/diffx\" xmlns:track=\"https://www.obvavik.org/diffx/track\""
        + " id=\"1\"><para>One</para></fragment>"), psml);
  }

  @Test
  void tracksOriginalVersionAsUploaded() throws Exception {
    Database db = TestDocuments.db();
    URI uri = TestDocuments.document("original.psml", PSML, DOC);
    Member bob = new Member().set("firstName", "Bob").set("username", "bob-original").insert(db);
    edit(uri, "Hello there world", 2, TestDocuments.author());
    edit(uri, "Hello there big world", 4, bob);
    XLinkRule.createVersionXLink(db, uri, "1.0", null, bob, new Date(System.currentTimeMillis() + 6000L), null, "n",
        TestDocuments.group(), Notify.SILENT, false);
    DocumentTracker tracker = new DocumentTracker(uri, TestDocuments.group(), db, null, false);
    tracker.setLimitIds(-1, 0);
    XMLStringWriter out = new XMLStringWriter(XML.NamespaceAware.Yes);
    tracker.track(out);
    String psml = out.toString();
    assertTrue(psml.contains("version=\"original\"") && psml.contains("<para>Hello world</para>")
        && !psml.contains("track:ins"), psml);
  }

  @Test
  void listsFragmentEdits() throws Exception {
    Database db = TestDocuments.db();
    URI uri = TestDocuments.document("history.psml", PSML, DOC);
    Member bob = new Member().set("firstName", "Bob").set("username", "bob-history").insert(db);
    edit(uri, "A", 2, TestDocuments.author());
    XLink second = edit(uri, "B", 3, TestDocuments.author());
    edit(uri, "C", 4, bob).setStatus("Documentation-Draft");
    XLink last = edit(uri, "D", 5, bob);
    FragmentTracker tracker = new FragmentTracker(uri, "2", TestDocuments.group(), db);
    List<FragmentTracker.Edit> edits = tracker.loadEdits(-1, -1);
    String history = print(edits);
    assertTrue(history.matches("<edit id=\"" + second.getId() + "\" created=\"[^\"]+\" skipped=\"1\"><author id=\"\\d+\""
        + " firstname=\"Ann\" surname=\"Lee\" username=\"ann-docsk\"><fullname>Ann Lee</fullname></author></edit>"
        + "<edit id=\"" + last.getId() + "\" created=\"[^\"]+\" skipped=\"1\"><author .*"), history);
    assertEquals("<fragment/>", tracker.getFirstEdit().getContent());
    FragmentTracker after = new FragmentTracker(uri, "2", TestDocuments.group(), db);
    edits = after.loadEdits(second.getId(), -1);
    assertEquals(1, edits.size());
    assertEquals(last.getId(), edits.get(0).getEditID());
    assertEquals("<fragment id=\"2\"><para>B</para></fragment>", after.getFirstEdit().getContent());
    // an end older than every edit of the fragment gives no edits
    URI later = TestDocuments.document("history-later.psml", PSML, DOC);
    edit(later, "E", 6, bob);
    assertEquals("", print(new FragmentTracker(later, "2", TestDocuments.group(), db).loadEdits(-1, last.getId())));
    // no edits: the fragment from the file
    edits = new FragmentTracker(uri, "1", TestDocuments.group(), db).loadEdits(-1, -1);
    assertEquals("<fragment id=\"1\"><para>One</para></fragment>", edits.get(0).getContent());
    assertEquals(0L, edits.get(0).getEditID());
  }

}
