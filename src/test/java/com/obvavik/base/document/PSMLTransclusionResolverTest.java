package com.obvavik.base.document;

import static com.obvavik.base.document.TestDocuments.GROUP;
import static com.obvavik.base.document.TestDocuments.PSML;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.model.URI;

import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.Test;

/**
 * Tests resolving the transclusions and math xrefs of a PSML document.
 */
@NonNullByDefault
public class PSMLTransclusionResolverTest {

  static String resolve(String psml, UserDetails user) throws Exception {
    StringWriter out = new StringWriter();
    new PSMLTransclusionResolver().resolveTransclusions(new StringReader(psml), out, TestDocuments.db(), user, null, null);
    return out.toString();
  }

  static String xref(String element, String type, Long uriid, String frag) {
    return "<" + element + " type=\"" + type + "\" uriid=\"" + uriid + "\" frag=\"" + frag + "\">X</" + element + ">";
  }

  @Test
  void resolvesTransclusions() throws Exception {
    URI target = TestDocuments.document("target.psml", PSML, "<document level=\"portable\"><section id=\"s\">"
        + "<fragment id=\"2\"><para>Shared text</para></fragment></section></document>");
    URI math = TestDocuments.document("formula.tex", "application/x-tex", "x^2");
    URI text = TestDocuments.document("plain.txt", "text/plain", "plain");
    UserDetails member = new UserDetails.Builder().setFlags(GROUP, "e").build();
    String psml = "<document level=\"portable\"><section id=\"a\"><fragment id=\"1\">"
        + xref("blockxref", "transclude", target.getId(), "2") + "<para>" + xref("xref", "math", math.getId(), "default") + "</para>"
        + xref("blockxref", "transclude", text.getId(), "2") + xref("blockxref", "transclude", -4L, "2")
        + xref("blockxref", "embed", target.getId(), "2") + "</fragment></section></document>";
    assertTrue(new PSMLTransclusionResolver().hasTransclusions(psml));
    String result = resolve(psml, member);
    assertTrue(result.startsWith("<document level=\"processed\">"), result);
    assertTrue(result.contains("<blockxref type=\"transclude\" uriid=\"" + target.getId() + "\" frag=\"2\"><locator fragment=\"2\"/>"
        + "<fragment id=\"2\"><para>Shared text</para></fragment></blockxref>"), result);
    assertTrue(result.contains("<xref type=\"math\" uriid=\"" + math.getId() + "\" frag=\"default\">"
        + "<media-fragment id=\"media\" mediatype=\"application/x-tex\">x^2</media-fragment></xref>"), result);
    assertTrue(result.contains("message=\"Only transclusions to PSML documents are supported here\">X</blockxref>"), result);
    assertTrue(result.contains("uriid=\"-4\" frag=\"2\" message=\"Invalid URI -4\">X</blockxref>"), result);
    assertTrue(result.contains(xref("blockxref", "embed", target.getId(), "2")), result);
    // a reader outside the group
    result = resolve(psml, new UserDetails.Builder().build());
    assertTrue(result.contains("frag=\"2\" message=\"Access denied\">X</blockxref>"), result);
    assertFalse(new PSMLTransclusionResolver().hasTransclusions(xref("blockxref", "embed", target.getId(), "2")));
  }

  @Test
  void transcludesLongNonAsciiText() throws Exception {
    // 2-byte characters one byte apart in the two fragments: one of them straddles a read chunk
    String text = "é".repeat(3000);
    URI target = TestDocuments.document("long.psml", PSML, "<document level=\"portable\"><section id=\"s\">"
        + "<fragment id=\"3\"><para>" + text + "</para></fragment><fragment id=\"4\"><para>a" + text + "</para></fragment>"
        + "</section></document>");
    String psml = "<document level=\"portable\"><section id=\"a\"><fragment id=\"1\">"
        + xref("blockxref", "transclude", target.getId(), "3") + xref("blockxref", "transclude", target.getId(), "4")
        + "</fragment></section></document>";
    String result = resolve(psml, new UserDetails.Builder().setFlags(GROUP, "e").build());
    assertTrue(result.contains("<para>" + text + "</para>") && result.contains("<para>a" + text + "</para>"), result);
  }

}
