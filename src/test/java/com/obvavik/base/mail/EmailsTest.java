/*
 * Sends account, membership, group notification, digest and operations emails through Emails to a
 * GreenMail SMTP server, and reads them back to check who received what. setup builds a shared
 * group of five members whose submit preferences and notification settings decide the recipients.
 * Tests add their own groups, members and comments to the same database. The mailboxes are emptied
 * before each test and again by every mails() call, so each check sees only what was sent since
 * the last read. stop shuts down the process manager and clears its singleton, so later users get
 * a fresh one.
 */
package com.obvavik.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.TestWebapp;
import com.obvavik.base.generator.spi.DefaultBerliozAdaptor;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The notification and account emails, sent through SMTP to GreenMail and read back as received.
 */
class EmailsTest {

  /**
   * Host registered in setup; group URI rules and document URIs are created under it.
   */
  private static final String HOST = "mails-s.local";

  private static GreenMail smtp;

  private static Database db;

  private static Group team;

  /**
   * In the shared group, mo is the moderator, bob has submit preference "v", dee has "t" and cy
   * gets daily notification. The recipient sets below show that bob and cy are left out of
   * ordinary immediate mails.
   */
  private static Member mo, ann, bob, cy, dee;

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    TestWebapp.setGlobal("webSiteAddress", "localhost");
    // A dynamic port, passed to the code under test through the smtpServerAddress property.
    smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    TestWebapp.setGlobal("smtpServerAddress", "localhost:" + smtp.getSmtp().getPort());
    db = Database.open();
    // The admin and public groups are created only when missing. warnsAuthors adds an
    // administrator to the admin group.
    for (String name : new String[] {"admin", "public"}) {
      if (DatabaseQuery.getGroupByName(db, name) == null) Group.create(db).set("name", name).insert(db);
    }
    HostRule.createHost(db, HOST, false);
    team = group("mails-team");
    mo = member(team, "mo", "", "Immediate");
    ann = member(team, "ann", "", "Immediate");
    bob = member(team, "bob", "v", "Immediate");
    cy = member(team, "cy", "", "Daily");
    dee = member(team, "dee", "t", "Immediate");
    // mo becomes the moderator, and the membership-request and comment-approval mails are expected
    // to go to mo.
    MemberForGroup moderator = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, team.getId(), mo.getId(), false)
        .iterator().next();
    moderator.set("moderator", true);
  }

  @AfterAll
  static void stop() throws Exception {
    smtp.stop();
    TestWebapp.setGlobal("smtpServerAddress", null);
    TestWebapp.setGlobal("emailMaxThreadMessages", null);
    ProcessManager.getInstance().shutdown();
    // Clears the static singleton through reflection, so that the next getInstance() does not
    // return the manager that was just shut down.
    Field singleton = ProcessManager.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
  }

  @BeforeEach
  void purge() throws Exception {
    smtp.purgeEmailFromAllMailboxes();
  }

  private static Group group(String name) throws Exception {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags("v");
    g = g.insert(db);
    GroupURIRule.addGroupURIForSchemeHostPortPath(db, null, List.of(), g, List.of(), "http", HOST, 80,
        "/ps/" + name.replace('-', '/') + "/*", false, true);
    return g;
  }

  private static Member member(Group g, String name, String pref, String notification) throws Exception {
    // Usernames get a "mails-" prefix and the first name is upper-cased, so "ann" is shown as "ANN
    // Test" in mail texts.
    Member m = new Member().set("username", "mails-" + name).set("firstName", name.toUpperCase()).set("surname", "Test")
        .set("email", name + "@mails.test").set("submitPref", pref).insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(m);
    mfg.setNotification(notification);
    g.addMembersForGroup(mfg);
    mfg.insert(db);
    return m;
  }

  private static XLink comment(Group g, Member author, String title, String text) throws Exception {
    // An accepted plain-text comment by the given author, linked to the group after it is
    // inserted.
    XLink xl = XLink.create(db);
    xl.setContentRole("Comment");
    xl.setContentTitle(title);
    xl.setMember(author);
    xl.setAccepted(true);
    Content c = Content.create(db);
    c.setType("text/plain");
    c.setData(text);
    xl.addContents(c);
    xl = xl.insert(db);
    XLinkRule.addGroups(db, xl, List.of(g));
    return xl;
  }

  /** @return the mails received since the last call, by address: "subject | text [| attached file]" */
  private static Map<String, String> mails() throws Exception {
    // Keyed by the first recipient only, sorted by address. Several mails to the same address are
    // joined by a newline in the order received, as in ann's invitation and registration.
    Map<String, String> mails = new TreeMap<>();
    for (MimeMessage m : smtp.getReceivedMessages()) {
      List<String> parts = new ArrayList<>(List.of(m.getSubject()));
      parts(m, parts);
      mails.merge(((InternetAddress) m.getAllRecipients()[0]).getAddress(), String.join(" | ", parts), (a, b) -> a + "\n" + b);
    }
    // Emptying the mailboxes here makes the next call return only mails sent after this one.
    smtp.purgeEmailFromAllMailboxes();
    return mails;
  }

  private static void parts(Part p, List<String> out) throws Exception {
    if (p.getFileName() != null) out.add(p.getFileName());
    else if (p.isMimeType("text/plain")) out.add(((String) p.getContent()).trim().replaceAll("\\s*\n\\s*", " "));
    else if (p.isMimeType("message/rfc822")) out.add("message: " + ((MimeMessage) p.getContent()).getSubject());
    else if (p.isMimeType("multipart/alternative")) parts(((Multipart) p.getContent()).getBodyPart(0), out);
    else if (p.isMimeType("multipart/*")) {
      Multipart mp = (Multipart) p.getContent();
      for (int i = 0; i < mp.getCount(); i++) parts(mp.getBodyPart(i), out);
    }
  }

  private static String token(String mail) {
    // Takes the first run of 43 word characters or hyphens that follows a colon and a space, and
    // fails the test if none is found.
    Matcher m = Pattern.compile(": ([\\w-]{43})").matcher(mail);
    assertTrue(m.find(), mail);
    return m.group(1);
  }

  private static PersistentToken issued(String token) {
    // get() throws if no stored token matches, which fails the test.
    return db.rows(PersistentToken.class).stream().filter(t -> token.equals(t.getActualToken())).findFirst().get();
  }

  @Test
  void checksAddressesAndSwitch() throws Exception {
    assertTrue(Emails.isAddress("jo.doe+news@mail.example.org"));
    // null, empty, no domain, a host without a dot, a space and a double @ are all rejected.
    for (String bad : new String[] {null, "", "jo", "jo@localhost", "jo doe@example.org", "jo@@example.org"}) {
      assertFalse(Emails.isAddress(bad), bad);
    }
    MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ps/service/x");
    DefaultBerliozAdaptor adaptor = new DefaultBerliozAdaptor();
    // Without the notify_async parameter the result is false, and "true" makes it true.
    assertFalse(Emails.getNotifyAsyncParameter(adaptor.toRequest(new HttpContentRequest(req, new MockHttpServletResponse()))));
    req.setParameter("notify_async", "true");
    assertTrue(Emails.getNotifyAsyncParameter(adaptor.toRequest(new HttpContentRequest(req, new MockHttpServletResponse()))));
    assertFalse(Emails.areDisabled());
    // An empty SMTP address disables emails, and sending then arrives nowhere, as the empty map
    // below shows. The finally block restores the server for the other tests.
    TestWebapp.setGlobal("smtpServerAddress", "");
    try {
      assertTrue(Emails.areDisabled());
      Emails.sendPasswordChangeEmail(db, ann, team, false);
    } finally {
      TestWebapp.setGlobal("smtpServerAddress", "localhost:" + smtp.getSmtp().getPort());
    }
    assertEquals(Map.of(), mails());
  }

  @Test
  void sendsAccountEmailsWithTokens() throws Exception {
    Emails.sendNewMember(db, ann, team, mo, false);
    String mail = mails().get("ann@mails.test");
    assertTrue(mail.startsWith("Welcome to ObvaVik | Welcome ANN Test. To activate the account mails-ann"), mail);
    // The welcome mail carries an activation token that belongs to ann and has the scope
    // activate_member.
    PersistentToken token = issued(token(mail));
    assertEquals(ann, token.getMember());
    assertEquals("activate_member", token.getScope());
    Emails.sendResetPasswordEmail(db, null, ann, Emails.ResetReason.FORCED, "Agent/1", false);
    mail = mails().get("ann@mails.test");
    assertTrue(mail.startsWith("OBVAVIK: Password reset | A password reset (forced) was asked"), mail);
    assertEquals("reset_password", issued(token(mail)).getScope());
    // A reset token stores the given user agent as its data.
    assertEquals("Agent/1", issued(token(mail)).getData());
    Emails.sendChangeEmail(db, team, ann, "ann.new@mails.test", false);
    Map<String, String> mails = mails();
    // A change of address is sent only to the new address, and the token's data holds that
    // address.
    assertEquals(Set.of("ann.new@mails.test"), mails.keySet());
    token = issued(token(mails.get("ann.new@mails.test")));
    assertEquals("change_email", token.getScope());
    assertEquals("ann.new@mails.test", token.getData());
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, team.getId(), cy.getId(), false).iterator().next();
    // The membership mail names the member who added cy, and its token belongs to cy.
    Emails.sendNewMembershipMember(db, mfg, mo, false);
    mail = mails().get("cy@mails.test");
    assertTrue(mail.startsWith("Welcome to ObvaVik | MO Test added you to mails-team. To activate the account mails-cy"), mail);
    assertEquals(cy, issued(token(mail)).getMember());
  }

  @Test
  void sendsAccountNotices() throws Exception {
    Emails.sendVerificationCodeEmail(db, team, ann, "ann.phone@mails.test", VerificationCode.newCode(6, VerificationCode.CodeType.DIGITS_ONLY), false);
    Emails.sendPasswordChangeEmail(db, bob, null, false);
    Map<String, String> mails = mails();
    assertEquals(Set.of("ann.phone@mails.test", "bob@mails.test"), mails.keySet());
    // Six digits match \w{6}, and the mail goes to the given address rather than the member's.
    assertTrue(mails.get("ann.phone@mails.test").matches("OBVAVIK: Verification code \\| Your verification code is \\w{6} .*"));
    assertTrue(mails.get("bob@mails.test").startsWith("OBVAVIK: Password updated | The password of the account mails-bob was changed."));
    Emails.sendEmailChangeEmail(db, ann, "ann.old@mails.test", team, false);
    mails = mails();
    // The notice goes to the member's current address and to the old one.
    assertEquals(Set.of("ann@mails.test", "ann.old@mails.test"), mails.keySet());
    assertEquals("OBVAVIK: Email updated | The email address of the account mails-ann is now ann@mails.test.", mails.get("ann.old@mails.test"));
    // no previous address, or no address at all
    Emails.sendEmailChangeEmail(db, ann, "No Email", team, false);
    Member none = new Member().set("username", "mails-none").set("email", "No Email").insert(db);
    Emails.sendPasswordChangeEmail(db, none, null, false);
    assertEquals(Set.of("ann@mails.test"), mails().keySet());
  }

  @Test
  void sendsMembershipEmails() throws Exception {
    MemberForGroup annInTeam = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, team.getId(), ann.getId(), false).iterator().next();
    Emails.sendMembershipAccept(db, annInTeam, false);
    Emails.sendMembershipConfirm(db, annInTeam, mo, false);
    Properties props = new Properties();
    props.setProperty("helpUrl", "https://help.mails.test");
    GroupProperties.set(db, team, props);
    // The help URL set in the group properties appears in the registration mail.
    Emails.sendMembershipComplete(db, annInTeam, null, false);
    Map<String, String> mails = mails();
    assertEquals("[mails-team] Group registration request | ANN Test (ann@mails.test) asks to join mails-team.", mails.get("mo@mails.test"));
    // The unsubscribe token changes on each run, so everything after "token: " is dropped before
    // comparing.
    assertEquals("[mails-team] Group invitation | MO Test invited you to join mails-team.\n"
        + "[mails-team] Group registration | Welcome ANN Test, you are now a member of mails-team. Help: https://help.mails.test"
        + " To stop these emails, use this unsubscribe token: ", mails.get("ann@mails.test").replaceFirst("token: .*", "token: "));
    // a group without moderator
    Group crew = group("mails-crew");
    MemberForGroup eveInCrew = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, crew.getId(), member(crew, "eve", "", "Immediate").getId(), false).iterator().next();
    // With no moderator in the group, the request cannot be sent and an EmailException names the
    // group.
    assertEquals("No Moderator for group: mails-crew",
        assertThrows(EmailException.class, () -> Emails.sendMembershipAccept(db, eveInCrew, false)).getMessage());
  }

  @Test
  void notifiesGroupOfComment() throws Exception {
    // The file sits under the documents folder at the same relative path as the URI below, so it
    // can be attached.
    File plan = new File(TestWebapp.documents(), "mails/team/plan.txt");
    plan.getParentFile().mkdirs();
    Files.writeString(plan.toPath(), "The plan");
    URI doc = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "http", HOST, 80,
        "/ps/mails/team/plan.txt", null, null, null, "text/plain", true);
    XLink xl = comment(team, ann, "Plan", "See the *plan*");
    LocatorRule.addXLinkToLocator(db, xl, doc, "default", "embed", "file-attachment", "plan.txt");
    // cy gets daily notification but receives this mail as the assignee, while bob is still left
    // out.
    xl.setAssignedTo(cy);
    // Returns false here, where the mails are already waiting when mails() reads them.
    assertFalse(Emails.sendNewComment(db, xl, null, null, Notify.NORMAL, false, false, false));
    Map<String, String> mails = mails();
    assertEquals(Set.of("mo@mails.test", "ann@mails.test", "cy@mails.test", "dee@mails.test"), mails.keySet());
    // The starred text reaches the plain-text part as plain "plan". dee's mail ends with the
    // attached file's name, and cy's has none.
    assertTrue(mails.get("cy@mails.test").startsWith("[mails-team] Plan | ANN Test posted \"Plan\" in mails-team: See the plan"));
    assertTrue(mails.get("dee@mails.test").startsWith("[mails-team] Plan | ANN Test posted"), mails.get("dee@mails.test"));
    assertTrue(mails.get("dee@mails.test").endsWith(" | plan.txt"), mails.get("dee@mails.test"));
    assertFalse(mails.get("cy@mails.test").contains("plan.txt"));
    // to the moderator who must accept it
    xl.setModifiedBy(mo);
    Emails.sendAcceptComment(db, team, xl, false);
    // The approval request goes to the moderator set as the comment's modifier, with the subject
    // prefix marked "*".
    assertTrue(mails().get("mo@mails.test").startsWith("[mails-team]* Plan | ANN Test posted \"Plan\" in mails-team. It is waiting for your approval."));
    XLink unmoderated = comment(team, ann, "Free", "Text");
    // A comment with no modifier set fails with the comment's id, even though the group has a
    // moderator.
    assertEquals("No Moderator for comment " + unmoderated.getId(),
        assertThrows(EmailException.class, () -> Emails.sendAcceptComment(db, team, unmoderated, false)).getMessage());
  }

  @Test
  void notifiesGroupOfDocumentVersionAndKeptMail() throws Exception {
    // Immediate members are mo, ann and dee. bob and cy, who gets daily notification, are left
    // out.
    assertFalse(Emails.sendNewURI(db, mo, "Specs", "Read *this*", "Document", new String[] {"spec"}, List.of(), team, false, false));
    Map<String, String> mails = mails();
    assertEquals(Set.of("mo@mails.test", "ann@mails.test", "dee@mails.test"), mails.keySet());
    assertTrue(mails.get("ann@mails.test").startsWith("[mails-team] Specs | MO Test posted \"Specs\" in mails-team: Read this"));
    // With the broadcast flag set, cy receives the mail too, but bob still does not.
    Emails.sendNewURI(db, mo, "All", "Hi", "Document", null, List.of(), team, true, false);
    assertEquals(Set.of("mo@mails.test", "ann@mails.test", "cy@mails.test", "dee@mails.test"), mails().keySet());
    URI doc = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, "http", HOST, 80,
        "/ps/mails/team/guide.psml", null, null, "Guide", "document", true);
    XLinkRule.createVersionXLink(db, doc, "2.0", null, ann, new Date(), new String[0], "Second edition", team, Notify.NORMAL, false);
    mails = mails();
    // The version mail goes to the same three members, ends with an unsubscribe token and names
    // the version in both subject and text.
    assertEquals(Set.of("mo@mails.test", "ann@mails.test", "dee@mails.test"), mails.keySet());
    assertEquals("[mails-team] Guide version 2.0 | ANN Test made version 2.0 of \"Guide\": Second edition To stop these emails,"
        + " use this unsubscribe token: ", mails.get("dee@mails.test").replaceFirst("token: .*", "token: "));
    // an incoming email kept as it is
    MimeMessage in = new MimeMessage((jakarta.mail.Session) null);
    in.setSubject("Minutes");
    in.setText("We met.");
    in.saveChanges();
    // The handled incoming mail is then sent on with its own subject and text, without the group
    // prefix.
    MessageReceived kept = new MessageHandler(null, true, false, false, 0L, 1000L).handleMessage(in, "");
    assertFalse(Emails.sendPreservedIncomingMailComment(db, kept, comment(team, mo, "Minutes", "We met.")));
    mails = mails();
    assertEquals(Set.of("mo@mails.test", "ann@mails.test", "dee@mails.test"), mails.keySet());
    assertEquals("Minutes | We met.", mails.get("dee@mails.test"));
  }

  @Test
  void recipientRules() throws Exception {
    Group crew = group("mails-crew2");
    Properties props = new Properties();
    // Sets "Not Approved" as the status for which approvers are notified.
    props.setProperty("statusBroadcastApprovers", "Not Approved");
    GroupProperties.set(db, crew, props);
    Member ida = member(crew, "ida", "", "Immediate");
    // eve2 has preference "u", fay has "d", gus has notifications off and al gets daily
    // notification as an editor with flag "a"; only ida gets immediate mails.
    member(crew, "eve2", "u", "Immediate");
    member(crew, "fay", "d", "Immediate");
    Member gus = member(crew, "gus", "", "None");
    Member al = member(crew, "al", "", "Daily");
    MemberForGroup approver = DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, crew.getId(), al.getId(), false).iterator().next();
    approver.setEditor(true);
    approver.setEditorFlags("a");
    XLink task = comment(crew, ida, "Fix", "Fix it");
    task.setAssignedTo(gus);
    task.setStatus("Open");
    // immediate members that are activated and enabled, the assignee unless its notifications are off, the thread
    Emails.sendNewComment(db, task, null, null, Notify.NORMAL, true, false, false);
    // Only the author ida receives it: gus as assignee is skipped because his notifications are
    // off, and al gets daily notification.
    assertEquals(Set.of("ida@mails.test"), mails().keySet());
    // approvers on a status they approve, not on one that only ends it
    task.setStatus("Approved");
    Emails.sendNewComment(db, task, null, null, Notify.NORMAL, true, false, false);
    // "Approved" is not in the group's list of approver statuses, so al still receives nothing.
    assertEquals(Set.of("ida@mails.test"), mails().keySet());
    task.setStatus("Not Approved");
    Emails.sendNewComment(db, task, Map.of("to", Map.of("x@mails.test", "X")), "<p>Done</p>", Notify.NORMAL, true, true, false);
    Map<String, String> mails = mails();
    assertEquals(Set.of("ida@mails.test", "al@mails.test"), mails.keySet());
    // For a status in the list, the approver al is added. The HTML text reaches the plain-text
    // part as "Done", and tasks are marked "(Task)" in the subject.
    assertTrue(mails.get("al@mails.test").startsWith("[mails-crew2] (Task) Fix | IDA Test posted \"Fix\" in mails-crew2: Done"));
    // every active member on announcements, nobody when silent
    Emails.sendNewComment(db, task, null, null, Notify.ANNOUNCE, false, false, false);
    // An announcement reaches ida, gus and al, despite gus's notifications being off and al's
    // daily setting, but not eve2 or fay.
    assertEquals(Set.of("ida@mails.test", "gus@mails.test", "al@mails.test"), mails().keySet());
    Emails.sendNewComment(db, task, null, null, Notify.SILENT, true, false, false);
    assertEquals(Map.of(), mails());
  }

  @Test
  void warnsAuthors() throws Exception {
    // A member of the admin group, who receives the administrator's copy of the comment-limit
    // warning.
    Member root = new Member().set("username", "mails-root").set("firstName", "Root").set("email", "root@mails.test").insert(db);
    MemberForGroup admin = MemberForGroup.create(db);
    admin.setMember(root);
    DatabaseQuery.getGroupByName(db, "admin").addMembersForGroup(admin);
    admin.insert(db);
    XLink xl = comment(team, ann, "Spam", "Again");
    Emails.sendAutoResponder(db, xl);
    Emails.sendOutOfOffice(db, team, xl, true);
    Map<String, String> mails = mails();
    assertEquals("WARNING: Comment limit reached | The comment \"Spam\" was not posted: more than 25 comments arrived within 90 minutes.",
        mails.get("root@mails.test"));
    assertTrue(mails.get("ann@mails.test").contains("WARNING: Comment limit reached | The comment \"Spam\" was not posted"));
    // ann gets both warnings as the author, joined in one entry.
    assertTrue(mails.get("ann@mails.test").contains("WARNING: Out Of Office detected | An automatic \"out of the office\" reply"));
    // an author who is not a member
    XLink external = comment(team, null, "Offer", "Buy");
    external.setAuthorName("Zed");
    external.setAuthorEmail("zed@mails.test");
    // An author who is not a member is reached through the author email set on the comment.
    Emails.sendRejectMessage(db, external, team);
    assertEquals(Map.of("zed@mails.test", "RETURNED: Offer | Your comment \"Offer\" was returned by the moderator of mails-team."), mails());
  }

  @Test
  void sendsDigests() throws Exception {
    XLink xl = comment(team, mo, "News", "Big *news*");
    Emails.sendCommentDigest(db, team, "weekly", List.of(xl), List.of(ann, bob));
    // bob is on the list but is left out by his preference.
    assertEquals(Set.of("ann@mails.test"), mails().keySet());
    List<Emails.ReminderTask> tasks = new ArrayList<>();
    // One task more than MAX_REMINDER_TASKS, so the list is cut; the expected text shows Task 0 to
    // Task 24 and a note.
    for (int i = 0; i <= Emails.MAX_REMINDER_TASKS; i++) {
      tasks.add(new Emails.ReminderTask(comment(team, mo, "Task " + i, "Do").getId(), team.getId()));
    }
    Emails.sendReminderDigest(db, team, tasks, ann);
    String mail = mails().get("ann@mails.test");
    assertTrue(mail.startsWith("ObvaVik reminders | Your open tasks: Task 0 (mails-team) Task 1 (mails-team)"), mail);
    assertTrue(mail.endsWith("Task 24 (mails-team) Only the first 25 tasks are listed."), mail);
  }

  @Test
  void sendsOperationsMail() throws Exception {
    MimeMessage in = new MimeMessage((jakarta.mail.Session) null);
    in.setSubject("Hello");
    in.setText("Body");
    Emails.sendIncomingMail(in, "postmaster@mails.test", "Rejected: ", "Unknown group");
    Emails.sendErrorReport(db, "ops@mails.test", null, "Disk full", false);
    // The forwarded mail gets the prefixed subject, the reason as text and the original attached
    // as a message. The error report shows today's date, the webSiteAddress value and the message.
    assertEquals(Map.of("postmaster@mails.test", "Rejected: Hello | Unknown group | message: Hello",
        "ops@mails.test", "ObvaVik error | " + LocalDate.now() + " | localhost | Disk full"), mails());
  }

  @Test
  void sendsInBackground() throws Exception {
    // With at most two messages allowed in this thread and four recipients, the send moves to the
    // background and returns true. The test waits up to ten seconds for the four mails.
    TestWebapp.setGlobal("emailMaxThreadMessages", "2");
    try {
      assertTrue(Emails.sendNewComment(db, comment(team, mo, "Later", "Soon"), null, null, Notify.ANNOUNCE, false, false, false));
      assertTrue(smtp.waitForIncomingEmail(10000, 4));
      assertEquals(Set.of("mo@mails.test", "ann@mails.test", "cy@mails.test", "dee@mails.test"), mails().keySet());
    } finally {
      TestWebapp.setGlobal("emailMaxThreadMessages", null);
    }
    // an address that can't be reached is reported; without SMTP server the process fails
    EmailSender sender = new EmailSender(null);
    sender.setContent("Done", "Import");
    sender.addRecipient(ann, team);
    // An invalid address gives the process a warning, but ann's mail is still sent.
    sender.addRecipient("bad@", "Bad", team);
    NotificationSenderThread thread = background(sender);
    assertTrue(thread.hasWarning());
    assertEquals("Email sent with warnings", thread.getCurrentStatus().getMessage());
    assertEquals(Set.of("ann@mails.test"), mails().keySet());
    // An empty SMTP address makes the whole background process fail with the message checked
    // below.
    TestWebapp.setGlobal("smtpServerAddress", "");
    try {
      thread = background(sender);
    } finally {
      TestWebapp.setGlobal("smtpServerAddress", "localhost:" + smtp.getSmtp().getPort());
    }
    assertEquals("Fail to send message: Emails are disabled: no SMTP server address", thread.getCurrentStatus().getMessage());
  }

  /** Sends in the background as {@link Emails#sendEmail} does, and waits for the end. */
  private static NotificationSenderThread background(EmailSender sender) throws InterruptedException {
    NotificationSenderThread thread = NotificationSenderThread.newInstance("mails-mo", "Notification", team);
    thread.setSender(sender);
    ProcessManager.getInstance().start(thread);
    // Waits up to 200 times 50 ms, that is ten seconds, for the process to finish.
    for (int i = 0; i < 200 && !thread.isFinished(); i++) Thread.sleep(50);
    return thread;
  }

  @Test
  void everyTemplateShips() {
    for (EmailTemplate t : EmailTemplate.values()) {
      // Every email template must have an XSL file under email/ named after the template.
      assertNotNull(new TemplateFiles((String) null).findFile("email/" + t + ".xsl"), t.toString());
    }
  }
}
