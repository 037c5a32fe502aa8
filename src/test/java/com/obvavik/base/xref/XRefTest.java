package com.obvavik.base.xref;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.net.URL;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Tests the cross-reference jobs: type mapping, building from markup and from a stored link,
 * resolving the target, writing PSML and comparing.
 */
@NonNullByDefault
public class XRefTest {

  private static final String HOST = "xref-l.local";

  private static @Nullable Database db;
  private static @Nullable Group group;
  private static @Nullable URI src;
  private static @Nullable URI tgt;
  private static @Nullable URI pic;

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    Database d = Database.open();
    db = d;
    HostRule.createHost(d, HOST, false);
    Group g = Group.create(d);
    g.setName("xrefl");
    group = g.insert(d);
    GroupURI guri = GroupURIRule.addGroupURIForSchemeHostPortPath(d, null, List.of(), group, List.of(), "http", HOST,
        80, "/ps/xrefl/*", false, true);
    src = uri(guri, "a.psml", "application/vnd.obvavik.psml+xml");
    tgt = uri(guri, "b.psml", "application/vnd.obvavik.psml+xml");
    tgt.setDocID("xref-l-b");
    pic = uri(guri, "pic.png", "image/png");
  }

  private static URI uri(GroupURI guri, String name, String type) throws Exception {
    return URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(db, null, "http", HOST, 80,
        "/ps/xrefl/" + name, null, null, "Doc " + name, type, null, true, List.of(guri));
  }

  private static AttributesImpl atts(String... nv) {
    AttributesImpl atts = new AttributesImpl();
    for (int i = 0; i < nv.length; i += 2) atts.addAttribute("", nv[i], nv[i], "CDATA", nv[i + 1]);
    return atts;
  }

  private static @Nullable String resolve(XRef xref) {
    xref.retrieveTarget(db, "http", HOST, 80, "/ps/xrefl", (href, d, overwrite) -> {
      try {
        return URIRule.createURIForURLDocidBehaviorDescUserTitleType(d, null, new URL(href), null, null, null, null, null);
      } catch (Exception ex) {
        throw new FoundationException(ex.getMessage());
      }
    });
    return xref.getWarning();
  }

  private static String psml(XRef xref) throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xref.xRefToPSML(xml, db, true, false);
    return xml.toString();
  }

  @Test
  void mapsElementNames() {
    assertEquals(XRefType.BLOCKXREF, XRefType.fromString("BlockXRef"));
    assertEquals("reversexref", XRefType.fromString("reversexref").toPSMLElement());
    assertEquals("xref", XRefType.fromString("para").toPSMLElement());
  }

  @Test
  void buildsFromMarkup() {
    XRef x = new XRef(src, "2", atts("id", "7", "frag", "Sec-1", "type", "Transclude", "display", "manual", "title",
        "See\tthis", "labels", "b,a", "level", "2", "href", "./b.psml", "reverselink", "false"), "blockxref", false, false);
    assertEquals("b.psml", x.getTargetHref());
    assertEquals("See this", x.getTitle());
    assertArrayEquals(new String[] {"b", "a"}, x.getLabels());
    assertFalse(x.getReverseLink());
    assertEquals("Sec-1", x.getTargetFragment());
    XRef link = new XRef(src, "2", atts("href", "https://example.org/x#top"), "link", false, false);
    assertEquals("https://example.org/x", link.getTargetHref());
    assertEquals("top", link.getTargetFragment());
    XRef image = new XRef(src, "2", atts("src", "/ps/uri/5.png", "alt", "A"), "image", false, true);
    assertTrue(image.isImage());
    assertNull(image.getTargetHref());
    XRef reverse = new XRef(src, "Sec-1", atts("frag", "3", "forwardtitle", "Fwd", "forwardtype", "embed"));
    assertEquals("3", reverse.getSourceFragment());
    assertEquals("Fwd", reverse.getTitle());
  }

  private static XLink stored() throws Exception {
    XLink xl = XLinkRule.createXRefXLink(group, "xref-manual", "Stored", null, new String[] {"b", "a"}, "embed", true,
        "Back", "none", src, "2", tgt, "Sec-1", null, db);
    ObjectProperties.setXLinkProperty(xl, "level", List.of("2"));
    ObjectProperties.setXLinkProperty(xl, "config", List.of("c1"));
    return xl;
  }

  @Test
  void resolvesTarget() {
    XRef byHref = new XRef(src, "1", atts("href", "b.psml"), "xref", false, false);
    assertNull(resolve(byHref));
    assertEquals(tgt.getId(), byHref.getUriid());
    assertTrue(byHref.wasModified());

    XRef byDocid = new XRef(src, "1", atts("href", "nosuch.psml", "docid", "XREF-L-B"), "xref", false, false);
    assertEquals("Failed to retrieve document with relative path 'nosuch.psml' but succeeded using docid XREF-L-B"
        + " (URIID " + src.getId() + ")", resolve(byDocid));
    assertEquals(tgt, byDocid.getTargetURI());

    assertEquals("Failed to retrieve document, one of docid, href or uriid must be specified (URIID " + src.getId()
        + ")", resolve(new XRef(src, "1", atts(), "xref", false, false)));
    assertEquals("Failed to retrieve image with URIID '" + tgt.getId() + "': the target is not an image (URIID "
        + src.getId() + ")", resolve(new XRef(src, "1", atts("uriid", "" + tgt.getId()), "image", false, false)));
    // a uriid that is not a number gives a warning
    assertEquals("Failed to retrieve document with URIID 'b': is not supported (URIID " + src.getId() + ")",
        resolve(new XRef(src, "1", atts("uriid", "b"), "xref", false, false)));
    assertNull(resolve(new XRef(src, "1", atts("src", "/ps/uri/" + pic.getId() + ".png"), "image", false, false)));

    XRef link = new XRef(src, "1", atts("href", "https://example.org/x#top"), "link", false, false);
    assertNull(resolve(link));
    assertTrue(link.getTargetURI().getExternal());
    XRef badFragment = new XRef(src, "1", atts("href", "https://example.org/x#a b"), "link", false, false);
    assertEquals("URL fragment invalid: '#a b'", resolve(badFragment));
    assertNull(badFragment.getTargetURI());
    String href = "http://" + HOST + "/ps/xrefl/b.psml";
    XRef internal = new XRef(src, "1", atts("href", href), "link", false, false);
    assertEquals("Failed to retrieve URL with URL '" + href + "': the target is not an external URL (URIID "
        + src.getId() + ")", resolve(internal));
    assertNull(internal.getTargetURI());
  }

  @Test
  void writesPSML() throws Exception {
    XRef x = new XRef(src, "1", atts("href", "b.psml", "frag", "Sec-1", "title", "{document} ({docid})", "display",
        "template"), "xref", false, false);
    resolve(x);
    assertEquals("<xref unresolved=\"true\" title=\"{document} ({docid})\" frag=\"Sec-1\" reversefrag=\"1\""
        + " reverselink=\"true\" reversetype=\"none\" display=\"template\" type=\"none\" uriid=\""
        + tgt.getId() + "\" href=\"/ps/xrefl/b.psml\" docid=\"xref-l-b\" urititle=\"Doc b.psml\""
        + " mediatype=\"application/vnd.obvavik.psml+xml\">Doc b.psml (xref-l-b)</xref>", psml(x));
    // a template title shows a target document title holding a dollar sign as it is
    URI price = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null,
        new URL("http://" + HOST + "/ps/xrefl/price.psml"), null, null, null, "Price $5", "application/vnd.obvavik.psml+xml");
    XRef priced = new XRef(src, "1", atts("uriid", "" + price.getId(), "title", "{document}",
        "display", "template"), "xref", false, false);
    resolve(priced);
    assertTrue(psml(priced).endsWith(">Price $5</xref>"), psml(priced));
    XRef link = new XRef(src, "1", atts("href", "https://example.org/x#top"), "link", false, false);
    resolve(link);
    assertTrue(psml(link).startsWith("<link href=\"https://example.org/x#top\" uriid=\""), psml(link));
  }

  @Test
  void comparesWithStoredLink() throws Exception {
    XRef stored = new XRef(stored());
    String[] same = {"frag", "Sec-1", "display", "manual", "title", "Stored", "labels", "b,a", "level", "2", "config",
        "c1", "reversetitle", "Back", "uriid", "" + tgt.getId(), "type", "Include"};
    XRef content = new XRef(src, "2", atts(same), "blockxref", false, false);
    content.setAdd(false);
    content.retrieveTargetWithURIID(db);
    assertEquals(0, List.of(stored).indexOf(content));
    content.setXLink(stored.getXLink());
    assertTrue(psml(content).startsWith("<blockxref id=\"" + stored.getXLink().getId() + "\""), psml(content));

    same[same.length - 1] = "transclude";
    XRef other = new XRef(src, "2", atts(same), "blockxref", false, false);
    other.setAdd(false);
    other.retrieveTargetWithURIID(db);
    assertFalse(other.equals(stored));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    other.xRefToPSMLForComparison(xml);
    assertEquals("<blockxref labels=\"b,a\" title=\"Stored\" frag=\"Sec-1\" reverselink=\"true\" reversetitle=\"Back\""
        + " reversetype=\"none\" display=\"manual\" type=\"transclude\" level=\"2\" config=\"c1\" uriid=\""
        + tgt.getId() + "\" href=\"/ps/xrefl/b.psml\" docid=\"xref-l-b\"/>", xml.toString());
  }
}
