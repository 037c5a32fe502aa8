package com.obvavik.base.rule;

import static com.obvavik.base.rule.TestRules.PSML;
import static com.obvavik.base.rule.TestRules.comment;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.mail.EmailException;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Notifies the watchers of a document of its new comments and tasks by mail, and rolls changes back.
 */
class XLinkChangesTest {

  private static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

  private static Database db;
  private static Group group;
  private static Member author;
  private static URI uri;

  @BeforeAll
  static void setup() throws Exception {
    db = TestRules.db();
    group = TestRules.group("rulec", null);
    author = TestRules.member("ann-c");
    Member watcher = TestRules.member("bob-c");
    MemberForGroupRule.register(db, new Transaction(db), watcher, group, "Immediate", true, null, true);
    uri = TestRules.doc("/ps/rulec/a.psml", PSML, null);
    smtp.start();
    TestWebapp.setGlobal("smtpServerAddress", "localhost:" + smtp.getSmtp().getPort());
  }

  @AfterAll
  static void stop() throws Exception {
    TestWebapp.setGlobal("smtpServerAddress", null);
    smtp.stop();
  }

  @Test
  void notifiesWatchers() throws Exception {
    XLink c = comment(uri, group, author, "Typo", null);
    smtp.purgeEmailFromAllMailboxes();
    XLinkChanges changes = new XLinkChanges(uri, false);
    changes.addXLinkChange(c, "added", Notify.NORMAL);
    changes.addXLinkChange(comment(uri, group, author, "Quiet", null), "added", Notify.SILENT);
    changes.process(db);
    assertEquals(XLinkChanges.ChangeStatus.SUCCESS, changes.getStatus());
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertEquals(1, mails.length);
    assertEquals("[rulec] Typo", mails[0].getSubject());
    assertEquals("Ann bob-c <bob-c@example.org>", mails[0].getAllRecipients()[0].toString());
    assertTrue(GreenMailUtil.getBody(mails[0]).contains("posted \"Typo\" in rulec"));
    // a comment held for moderation goes to its moderator: none here
    XLinkChanges moderated = new XLinkChanges(uri, false);
    moderated.addXLinkChange(c, "moderated", Notify.NORMAL);
    assertThrows(EmailException.class, () -> moderated.process(db));
    // undone: the added comment is archived, the archived one restored
    XLink archived = comment(uri, group, author, "Old", null);
    XLinkRule.archiveXLink(archived);
    changes.addXLinkChange(archived, "archived", Notify.NORMAL);
    changes.rollback(db);
    assertEquals(List.of("archive-Comment", "Comment"), List.of(c.getContentRole(), archived.getContentRole()));
  }

  @Test
  void notifiesNewTasks() throws Exception {
    XLink task = XLinkRule.createWorkflowXLink(db, uri, author, new Date(), "Review", null, null, null, null, new String[0],
        "Please review", "text/plain", false, group, false);
    smtp.purgeEmailFromAllMailboxes();
    XLinkRule.sendWorkflowNotification(db, new Transaction(db), uri, task, Notify.NORMAL, false);
    assertEquals("[rulec] (Task) a.psml", smtp.getReceivedMessages()[0].getSubject());
  }

}
