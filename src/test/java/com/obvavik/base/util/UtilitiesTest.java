package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.common.properties.GlobalSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.xml.sax.InputSource;

/**
 * Media types, HTML sanitising, cookies, the file-attribute cache, fragment ids and <code>ps://</code> schemas.
 */
class UtilitiesTest {

  @Test
  void mediaTypes() throws Exception {
    TestWebapp.setup();
    assertEquals("application/vnd.obvavik.psml+xml", Medias.getMediaType(new File("a/Doc.PSML")));
    assertEquals("image/jpeg", Medias.getMediaTypeForPath("/a/b.jpg"));
    assertEquals(Medias.UNKNOWN_MEDIATYPE, Medias.getMediaType("unknownext"));
    assertNull(Medias.getMediaTypeForPath("/a/readme"));
    assertTrue(Medias.isText("application/json"));
  }

  @Test
  void sanitize() {
    assertEquals("<p>Hi l <a href=\"https://x.org\">ok</a></p>", HTMLSanitizer.sanitizeForComments(
        "<p onclick='x()' style='color:red'>Hi <script>x()</script><a href='javascript:x()'>l</a> <a href='https://x.org'>ok</a></p>"));
    assertEquals("<p data-indent=\"1\">a</p><a href=\"/a\" data-uriid=\"3\">l</a><img src=\"i.png\" data-uriid=\"4\" />",
        HTMLSanitizer.sanitizeForPSML("<p data-indent='1' onclick='x'>a</p><a href='/a' data-uriid='3'>l</a>"
        + "<img src='i.png' data-uriid='4' onerror='x'><iframe></iframe>"));
    assertEquals("<html><head><title>T</title></head><body><p style=\"color:red\">Hi</p></body></html>",
        HTMLSanitizer.sanitizeForEmails("<html><head><title>T</title><script>x</script></head>"
        + "<body><p style='color:red' onclick='x'>Hi</p><form><input></form></body></html>"));
  }

  @Test
  void cookies() throws Exception {
    TestWebapp.setup();
    MockHttpServletResponse res = new MockHttpServletResponse();
    Cookies.setCookie(res, "remember", "t1");
    Cookie set = res.getCookie("remember");
    assertEquals("t1 " + GlobalSettings.getSitePrefix() + " 31536000 true true",
        String.join(" ", set.getValue(), set.getPath(), "" + set.getMaxAge(), "" + set.getSecure(), "" + set.isHttpOnly()));
    MockHttpServletRequest req = new MockHttpServletRequest();
    assertNull(Cookies.getCookieValue(req, "remember"));
    req.setCookies(new Cookie("other", "x"), set);
    assertEquals("t1", Cookies.getCookieValue(req, "remember"));
    res = new MockHttpServletResponse();
    Cookies.removeCookie(res, "remember");
    assertEquals(0, res.getCookie("remember").getMaxAge());
    assertEquals(GlobalSettings.getSitePrefix(), res.getCookie("remember").getPath());
  }

  @Test
  void fileAttributes() throws Exception {
    File file = File.createTempFile("attributes", ".psml");
    file.deleteOnExit();
    FileAttributes.putAttributes(file, Map.of("title", "T"));
    assertEquals(Map.of("title", "T"), FileAttributes.getAttributes(file));
    // a changed file drops its attributes
    file.setLastModified(file.lastModified() - 10000);
    assertNull(FileAttributes.getAttributes(file));
    FileAttributes.putAttributes(file, Map.of("title", "T"));
    FileAttributes.clear(file);
    assertNull(FileAttributes.getAttributes(file));
  }

  @Test
  void fragmentIDs() throws Exception {
    FragmentIDsLoader loader = new FragmentIDsLoader();
    XMLHelpers.parse(new ByteArrayInputStream(("<document><section id='s'><fragment id='1'/><xref-fragment id='2'/>"
        + "<properties-fragment id='3'/><media-fragment id='4'/><fragment-ref id='5'/><fragment/><para id='x'/></section></document>")
        .getBytes(StandardCharsets.UTF_8)), loader);
    assertEquals(List.of("1", "2", "3", "4", "5"), loader.getFragmentIDs());
  }

  @Test
  void schemas() throws Exception {
    InputSource source = new ValidationEntityResolver().resolveEntity(null, "ps://ehcache.xml");
    try (InputStream in = source.getByteStream()) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("file-inspection"));
    }
    assertNull(new ValidationEntityResolver().resolveEntity(null, "http://example.org/a.xsd"));
  }

}
