package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.common.properties.GlobalSettings;

import java.net.MalformedURLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The string, URL, security and XML helpers of {@link RuleUtils}.
 */
class RuleUtilsTest {

  @Test
  void safeFileNames() {
    assertEquals("Cafe_ a_b__.x", RuleUtils.replaceNonFilenameChars(" .Café: a/b?..x.. "));
    assertEquals("/Re_sume/a_.b/", RuleUtils.replaceNonFolderCharsKeepSlashes("/Ré:sumé/a..b/"));
    assertEquals("a-b-.c", RuleUtils.toValidFilename("a*b..c", '-'));
    assertThrows(IllegalArgumentException.class, () -> RuleUtils.toValidFilename("a", '/'));
  }

  @Test
  void urls() throws MalformedURLException {
    assertEquals("/my%20folder/a%2Bb%20%C3%A9.xml", RuleUtils.urlEncodeFilepath("/my folder/a+b é.xml"));
    assertEquals("http://example.com:80/a%20b/c?a=1+2&b=2#frag+ment",
        RuleUtils.urlEncodeNormalize("http://example.com/a b/c?utm_source=x&b=2&a=1 2#frag ment").toString());
    assertEquals("https://example.com:443/p?b=2&a=1", RuleUtils.urlEncodeNormalize("https://example.com/p?b=2&a=1", false).toString());
    assertThrows(MalformedURLException.class, () -> RuleUtils.urlEncodeNormalize("ftp://example.com/a"));
    assertTrue(RuleUtils.containsInvalidURLChars("a%2"));
    assertFalse(RuleUtils.containsInvalidURLChars("a%20"));
    assertEquals("/a/x/y", RuleUtils.computeFullPath("/a/b/c/", "../../x/./y"));
    assertEquals("/p;x", RuleUtils.removeJsessionid("/p;jsessionid=abc;x"));
  }

  @Test
  void hidePasswords() {
    assertEquals("u?password=XXXX&jsessionid=XXXX;x&y=1", RuleUtils.removePasswordJsessionid("u?password=secret&jsessionid=abc;x&y=1"));
    assertEquals("", RuleUtils.removePasswordJsessionid(null));
  }

  @Test
  void keysAndPasswords() {
    // SHA-1 of "abc" is a9993e36...
    assertEquals("=?ISO-8859-1?B?qZk+NkcGgWq6PiVxeFDCbJzQ2J0=?=", RuleUtils.encodeKey("abc"));
    assertTrue(RuleUtils.generatePassword().matches("[a-km-np-z2-9]{10}"));
    assertTrue(RuleUtils.generatePassword(6).matches("[a-km-np-z2-9]{6}"));
    assertThrows(IllegalArgumentException.class, () -> RuleUtils.generatePassword(0));
  }

  @Test
  void xml() {
    assertEquals("a&lt;b&gt;&amp;c??", RuleUtils.makeXMLSafe("a<b>&c\u0001\u0085"));
    assertEquals("<xref-fragment />", RuleUtils.generateEmptyFragment("<xref-fragment id=\"2\"><x/></xref-fragment>"));
    assertEquals("<fragment />", RuleUtils.generateEmptyFragment("text"));
    assertTrue(RuleUtils.isXMLMediaType("application/vnd.obvavik.psml+xml"));
    assertFalse(RuleUtils.isXMLMediaType("text/plain"));
  }

  @Test
  void forbiddenExtensions() throws Exception {
    TestWebapp.setup();
    String old = GlobalSettings.get("forbiddenUploadExtensions");
    TestWebapp.setGlobal("forbiddenUploadExtensions", "EXE,bat");
    try {
      assertEquals(List.of("exe", "bat"), List.copyOf(RuleUtils.forbiddenUploadExtensions()));
    } finally {
      TestWebapp.setGlobal("forbiddenUploadExtensions", old);
    }
  }

  @Test
  void splitting() {
    assertArrayEquals(new String[] {"a", "b"}, RuleUtils.delimitedToArray("a,,b", ","));
    assertArrayEquals(new String[] {"a", "-", "b", "-"}, RuleUtils.delimitedEmptyToArray("a,,b,", ",", "-"));
    assertEquals("d", RuleUtils.defaultValue(null, "d"));
  }

}
