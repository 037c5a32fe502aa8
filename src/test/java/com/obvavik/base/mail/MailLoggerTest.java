/*
 * Records bounces through MailLogger's static bounce method, then checks the XML from logBounces:
 * one section by recipient and one by sender, each with a total and entries ranked by count,
 * recipients cut to the top ten.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Bounce counts by address, and the addresses that bounce most.
 */
class MailLoggerTest {

  @Test
  void countsBounces() throws Exception {
    TestWebapp.setup();
    MailLogger.bounce("", "nobody@mlog.test");
    for (int i = 0; i < 3; i++) MailLogger.bounce("list@mlog.test", "jo@mlog.test");
    for (int i = 0; i < 11; i++) MailLogger.bounce("news@mlog.test", "reader" + i + "@mlog.test");
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    MailLogger.logBounces(xml);
    String log = xml.toString();
    // the ten addresses with most bounces
    assertTrue(log.startsWith("<bounces type=\"to\" total=\"14\"><bounce address=\"jo@mlog.test\" count=\"3\"/>"
        + "<bounce address=\"reader"), log);
    // Splitting on the reader prefix gives 10 pieces, so 9 reader entries follow jo's, ten entries
    // in all.
    assertEquals(10, log.split("<bounce address=\"reader").length);
    // Both totals are 3 + 11 = 14, so the bounce with an empty sender counts in neither, and no
    // empty sender is listed.
    assertTrue(log.endsWith("<bounces type=\"from\" total=\"14\"><bounce address=\"news@mlog.test\" count=\"11\"/>"
        + "<bounce address=\"list@mlog.test\" count=\"3\"/></bounces>"), log);
  }
}
