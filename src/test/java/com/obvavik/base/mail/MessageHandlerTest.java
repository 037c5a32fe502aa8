/*
 * Builds MIME messages with Jakarta Mail, runs them through MessageHandler.handleMessage and
 * checks the MessageReceived it returns: text and XHTML bodies, the text contents, attachment URIs
 * and the files written under the test webapp's document folder. Each message is serialised and
 * parsed back before handling. Setup forbids .exe and .bat attachments for the whole class, and
 * tests that switch the malware scanner on clear its settings in a finally block.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Incoming emails parsed into their text and XHTML bodies, with their attachments saved in the document folder.
 */
class MessageHandlerTest {

  /**
   * Opened once and passed to every handler through setURIDetails.
   */
  private static Database db;

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    // Comma-separated; refusesHarmfulAttachments relies on exe being listed.
    TestWebapp.setGlobal("forbiddenAttachmentExtensions", "exe,bat");
    db = Database.open();
  }

  @AfterAll
  static void reset() throws Exception {
    // Clears the setting again once every test here has run.
    TestWebapp.setGlobal("forbiddenAttachmentExtensions", null);
  }

  /**
   * Parts given a filename are the ones the tests expect as attachments; null leaves the file name
   * unset.
   */
  private static MimeBodyPart part(String content, String type, String filename) throws Exception {
    MimeBodyPart p = new MimeBodyPart();
    p.setContent(content, type);
    if (filename != null) p.setFileName(filename);
    return p;
  }

  private static MimeMessage mail(String subtype, Object... parts) throws Exception {
    MimeMultipart mp = new MimeMultipart(subtype);
    for (Object p : parts) {
      // A nested multipart can't be added directly, so it is wrapped in its own body part, giving
      // for example mixed > alternative > text and html.
      if (p instanceof MimeMultipart) {
        MimeBodyPart b = new MimeBodyPart();
        b.setContent((MimeMultipart) p);
        mp.addBodyPart(b);
      } else mp.addBodyPart((MimeBodyPart) p);
    }
    MimeMessage m = new MimeMessage((Session) null);
    m.setSubject("Report");
    m.setContent(mp);
    // saveChanges fills the Content-Type and other MIME headers from the content before it is
    // written.
    m.saveChanges();
    // as received
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    m.writeTo(out);
    return new MimeMessage((Session) null, new ByteArrayInputStream(out.toByteArray()));
  }

  private static MimeMultipart alternative(String text, String html) throws Exception {
    MimeMultipart alt = new MimeMultipart("alternative");
    alt.addBodyPart(part(text, "text/plain; charset=UTF-8", null));
    alt.addBodyPart(part(html, "text/html; charset=UTF-8", null));
    return alt;
  }

  private static MessageHandler handler(String dir, boolean reply) {
    MessageHandler h = new MessageHandler(dir, false, reply, false, 0L, 100000L);
    h.setURIDetails("http", "mailh-s.local", 80, db);
    return h;
  }

  /**
   * Drains an iterator into a list so it can be compared with List.of.
   */
  private static List<String> list(Iterator<String> i) {
    List<String> l = new ArrayList<>();
    i.forEachRemaining(l::add);
    return l;
  }

  @Test
  void parsesMailWithAttachments() throws Exception {
    MimeMessage in = mail("mixed", alternative("Hello *team*", "<p>Hello <b>team</b><script>alert(1)</script></p>"),
        part("%PDF-1.4 report", "application/pdf", "report.pdf"), part("BEGIN:VCARD", "text/vcard", "jo.vcf"));
    // The second argument comes before the body text in the text contents, as asserted below.
    MessageReceived r = handler("mailh/in/", false).handleMessage(in, "From: jo@example.org\n");
    assertEquals("Hello *team*", r.getTextMailPart());
    // The script element is removed while the rest of the markup is kept.
    assertEquals("<p>Hello <b>team</b></p>", r.getXHTMLMailPart());
    assertEquals(List.of("From: jo@example.org\n", "Hello *team*"), list(r.getTextContents()));
    // The URI is /ps/ followed by the folder and the attachment's own file name.
    assertEquals(List.of("/ps/mailh/in/report.pdf"), list(r.getAttachmentURIs()));
    assertEquals("%PDF-1.4 report", Files.readString(new File(TestWebapp.documents(), "mailh/in/report.pdf").toPath()));
    assertTrue(r.hasAttachments());
    // the same file name again
    r = handler("mailh/in/", false).handleMessage(mail("mixed", part("Hi", "text/plain", null),
        part("%PDF-1.4 other", "application/pdf", "report.pdf")), "");
    // A report.pdf already exists from the first message, so the new one is saved with -1 before
    // the extension instead of replacing it.
    assertEquals(List.of("/ps/mailh/in/report-1.pdf"), list(r.getAttachmentURIs()));
    assertEquals("%PDF-1.4 other", Files.readString(new File(TestWebapp.documents(), "mailh/in/report-1.pdf").toPath()));
  }

  @Test
  void stripsFootersAndInnerMessages() throws Exception {
    MessageHandler h = handler(null, true);
    // Footer markers are a comma-separated list, here the word Unsubscribe and the signature
    // separator dash dash space.
    h.setFooterDetails(true, "Unsubscribe,-- ");
    MimeMessage in = new MimeMessage((Session) null);
    in.setText("Thanks!\n-- \nJo\nUnsubscribe here");
    // With reply on, the prefix argument starts the text, everything from the -- marker on is cut,
    // and a quoted note pointing to the website takes its place.
    assertEquals("Re: Thanks!\n> Go to the website to view the rest of this discussion.", h.handleMessage(in, "Re: ").getTextMailPart());
    MimeMessage inner = new MimeMessage((Session) null);
    inner.setSubject("First");
    inner.setText("Old text");
    MimeBodyPart forwarded = new MimeBodyPart();
    forwarded.setContent(inner, "message/rfc822");
    MessageReceived r = handler(null, false).handleMessage(mail("mixed", part("New text", "text/plain", null), forwarded), "");
    assertEquals("New text", r.getTextMailPart());
    // The forwarded message becomes a second text content: 71 dashes, its headers including
    // Subject, a blank line and its body, while the text mail part keeps only the outer body.
    assertTrue(list(r.getTextContents()).get(1).matches("(?s)-{71}\n.*Subject: First\n\nOld text"), list(r.getTextContents()).get(1));
    assertTrue(r.isMixedMultipart());
    // an HTML body only
    MimeMessage html = new MimeMessage((Session) null);
    html.setContent("<p>Only <i>HTML</i></p>", "text/html");
    html.saveChanges();
    r = handler(null, false).handleMessage(html, "");
    // With no text part, the text is derived from the HTML, tags dropped and the paragraph ending
    // in a newline.
    assertEquals("Only HTML\n", r.getTextMailPart());
  }

  @Test
  void readsHtmlBodyInItsCharset() throws Exception {
    MimeMessage html = new MimeMessage((Session) null);
    html.setContent("<p>Caf\u00e9 cr\u00e8me</p>", "text/html; charset=ISO-8859-1");
    html.saveChanges();
    // The accented letters are single bytes in ISO-8859-1, so they come back right only when the
    // body is decoded with the declared charset.
    assertEquals("Caf\u00e9 cr\u00e8me\n", handler(null, false).handleMessage(html, "").getTextMailPart());
    // a quoted charset is read as the same charset
    html.setContent("<p>Caf\u00e9 cr\u00e8me</p>", "text/html; charset=\"ISO-8859-1\"");
    html.saveChanges();
    assertEquals("Caf\u00e9 cr\u00e8me\n", handler(null, false).handleMessage(html, "").getTextMailPart());
  }

  @Test
  void refusesHarmfulAttachments() throws Exception {
    File docs = new File(TestWebapp.documents(), "mailh/bad");
    MessagingException ex = assertThrows(MessagingException.class, () -> handler("mailh/bad/", false).handleMessage(
        mail("mixed", part("Hi", "text/plain", null), part("a", "text/csv", "a.csv"), part("MZ", "application/octet-stream", "run.exe")), ""));
    assertEquals("Files with extension .exe can't be attached as they may be harmful", ex.getMessage());
    // The CSV before the .exe is not left on disk, so a refused message keeps none of its
    // attachments.
    assertFalse(new File(docs, "a.csv").exists());
    ex = assertThrows(MessagingException.class, () -> handler("mailh/bad/", false).handleMessage(
        mail("mixed", part("Hi", "text/plain", null), part("<document/>", "application/xml", "doc.psml")), ""));
    // .psml is refused with its own message, though it is not in the forbidden list.
    assertEquals("PSML files can't be attached", ex.getMessage());
    // an invalid ZIP is dropped
    MessageReceived r = handler("mailh/bad/", false).handleMessage(
        mail("mixed", part("Hi", "text/plain", null), part("PK not a zip", "application/zip", "x.zip")), "");
    assertEquals(List.of(), list(r.getAttachmentURIs()));
    assertFalse(new File(docs, "x.zip").exists());
    // malware found by the scanner
    TestWebapp.setGlobal("malwareHost", "localhost");
    TestWebapp.setGlobal("malwareMaxEmailThreads", "2");
    try {
      // With no scanner answering on localhost port 3310 the rest of this block is skipped, not
      // failed, and the finally still clears the settings.
      assumeTrue(SecurityUtils.getMalwareClient().isAvailable(), "clamd is not running on localhost:3310");
      String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!$H+H*";
      // A malware hit ends in IllegalArgumentException, unlike the MessagingException for a
      // forbidden extension, and its message names the file.
      IllegalArgumentException virus = assertThrows(IllegalArgumentException.class, () -> handler("mailh/bad/", false)
          .handleMessage(mail("mixed", part("Hi", "text/plain", null), part("a", "text/csv", "b.csv"),
              part(eicar, "application/octet-stream", "v.bin")), ""));
      assertTrue(virus.getMessage().matches("Malware Eicar-Test-Signature.* found in file v.bin"), virus.getMessage());
      // As with a forbidden extension, the clean CSV beside the infected file is not kept.
      assertFalse(new File(docs, "b.csv").exists());
      assertFalse(new File(docs, "v.bin").exists());
    } finally {
      TestWebapp.setGlobal("malwareHost", null);
      TestWebapp.setGlobal("malwareMaxEmailThreads", null);
    }
  }

  @Test
  void dropsInvalidZipWithScannerOn() throws Exception {
    // Same scanner settings as above but with no availability check, so this case runs wherever
    // the test runs.
    TestWebapp.setGlobal("malwareHost", "localhost");
    TestWebapp.setGlobal("malwareMaxEmailThreads", "2");
    try {
      MessageReceived r = handler("mailh/zip/", false).handleMessage(
          mail("mixed", part("Hi", "text/plain", null), part("PK not a zip", "application/zip", "y.zip")), "");
      // Dropping the ZIP still leaves the body handled as usual.
      assertEquals("Hi", r.getTextMailPart());
      assertEquals(List.of(), list(r.getAttachmentURIs()));
    } finally {
      TestWebapp.setGlobal("malwareHost", null);
      TestWebapp.setGlobal("malwareMaxEmailThreads", null);
    }
  }

  @Test
  void convertsBodies() throws Exception {
    MessageReceived text = new MessageReceived();
    text.setTextMailPart("Some *notes*");
    // complete fills in whichever body is missing from the other one.
    text.complete();
    // The asterisks become em, and the result is wrapped in a body element.
    assertEquals("<body><p>Some <em>notes</em></p></body>", text.getXHTMLMailPart());
    MessageReceived xhtml = new MessageReceived();
    xhtml.setXHTMLMailPart("<h1>Title</h1><p>One <b>two</b></p>");
    xhtml.complete();
    // Each block element ends its line, giving Title and One two on separate lines.
    assertEquals("Title\nOne two\n", xhtml.getTextMailPart());
    // With neither body set there is nothing to convert from, so complete refuses the message.
    assertEquals("Email must have a Text part or an HTML part",
        assertThrows(MessagingException.class, () -> new MessageReceived().complete()).getMessage());
  }
}
