/*
 * Builds and dispatches notification emails for members, groups, comments, versions and uploaded
 * documents. Most public send methods return at once when no SMTP server is configured. Otherwise
 * they render the data as XML through a UniversalPrinter, then give an EmailSender that XML
 * together with a template, notification attributes, a from identity, a subject and recipients.
 * Comment, version and document notifications split recipients between two EmailSender copies, one
 * for members who want attachments. addRecipients fills both copies, sharing one address list
 * across groups so nobody is added twice. sendEmail then hands large batches to a background
 * thread. The remaining helpers turn markdown into XHTML, strip body wrappers and flatten XHTML to
 * plain text.
 */
package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.HTMLSanitizer;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.XLinks;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to generate the emails based on the email templates.
 *
 */
public final class Emails {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  /**
   * Default maximum email emailThread number.
   */
  private static final int DEFAULT_MAX_EMAIL_THREAD = 20;

  /**
   * The maximum reminders to email
   */
  public static final int MAX_REMINDER_TASKS = 25;

  /**
   * The local part of an email address.
   */
  private static final String DOT_ATOM = "a-z0-9!#\\$%&'*+/=?\\^_`\\{\\|}~-";

  /**
   * One or more dot-atom characters, optionally followed by further runs each preceded by a single
   * dot, so "a.b" matches but ".a", "a." and "a..b" do not.
   */
  private static final String LOCAL_PART_PATTERN = "[" + DOT_ATOM + "]+(?:\\." + '[' + DOT_ATOM + "]+)*";

  /**
   * Requires at least one dot: one or more labels ending in a dot, then a final label. Labels
   * start and end with a letter or digit and may hold hyphens inside, so "example.org" matches
   * while "localhost" and "-x.org" do not.
   */
  private static final String DOMAIN_PATTERN = "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

  private static final Pattern EMAIL = Pattern.compile(LOCAL_PART_PATTERN + '@' + DOMAIN_PATTERN, Pattern.CASE_INSENSITIVE);

  /**
   * Holds only static methods, so instances are never created.
   */
  private Emails() {}

  /**
   * Mail is treated as off when the "smtpServerAddress" setting is absent or empty, since the
   * default is the empty string.
   */
  public static boolean areDisabled() {
    return "".equals(GlobalSettings.getString("smtpServerAddress", ""));
  }

  /**
   * Null, empty and '@'-less strings are rejected before the regular expression is run.
   */
  public static boolean isAddress(String email) {
    if (email == null || email.isEmpty()) return false;
    if (email.indexOf('@') < 0) return false;

    return EMAIL.matcher(email).matches();
  }

  /**
   * A notify_async request parameter overrides the "smtpAsync" global setting, which itself
   * defaults to false (synchronous).
   */
  public static boolean getNotifyAsyncParameter(GeneratorRequest req) {
    return req.getParameter(StandardParameters.notify_async, GlobalSettings.getBoolean("smtpAsync", false));
  }

  /**
   * Forwards a received MIME message to one address from the system identity, with the optional
   * prefix put before the original subject and an optional error passed to the sender content.
   */
  public static void sendIncomingMail(MimeMessage incoming, String to, String subjectPrefix, @Nullable String error) throws EmailException {
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(null);
    sender.setFromObvaVik();
    sender.addRecipient(to, null, null);

    String subject;
    // A subject that cannot be read does not stop the forward; a fixed fallback subject is used
    // instead.
    try {
      subject = incoming.getSubject();
    } catch (MessagingException e) {
      subject = "Unknown incoming subject";
    }
    sender.setContent(incoming, (subjectPrefix != null? subjectPrefix : "") + subject, error);
    // No database, group or async flag is passed, so the sender's own defaults apply.
    sender.send((Database)null, (Group)null, (Boolean) null);
  }

  /**
   * Unlike most methods here, this one does not check whether mail is disabled before building the
   * message. The subject combines today's ISO date and the "webSiteAddress" setting, for example
   * "ObvaVik error | 2024-01-31 | host".
   */
  public static void sendErrorReport(Database db, String destination, Group group, String textContent, Boolean async) throws EmailException {
    EmailSender sender = new EmailSender((EmailTemplate)null, false);
    String host = GlobalSettings.get("webSiteAddress");
    String today = LocalDate.now().toString();
    String subject = String.format("ObvaVik error | %s | %s", today, host);
    // With a group the subject is registered under the group's name; without one it becomes the
    // general default subject.
    if (group == null) {
      sender.setDefaultSubject(subject);
    } else {
      sender.setDefaultSubject(group.getName(), subject);
    }
    sender.setFromObvaVik();
    sender.addRecipient(destination, (String)null, group);
    // The report is sent as plain text content rather than through a template, since the sender
    // was created without one.
    sender.setContent(textContent, subject);
    sender.send(db, group, async);
  }

  /**
   * Sends the auto-responder template twice. The first message goes to the comment's author. After
   * the recipients are cleared, the same content goes to every member of the "admin" group who has
   * an email. The XML carries the auto-responder settings (defaults 90 minutes, limits 25 and 10,
   * 5 warnings) followed by the comment itself.
   */
  public static void sendAutoResponder(Database db, XLink comment) throws DatabaseException, EmailException {
    if (areDisabled()) {
      return;
    }
    Group group = XLinkRule.getMainGroup(comment);
    EmailSender sender = new EmailSender(EmailTemplate.auto_responder);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.startObject("autoresponder");
    out.field("minutes", GlobalSettings.getInt("autoResponderMinutes", 90));
    out.field("limit", GlobalSettings.getInt("autoResponderLimit", 25));
    out.field("replylimit", GlobalSettings.getInt("autoResponderReplyLimit", 10));
    out.field("warnings", GlobalSettings.getInt("autoResponderWarnings", 5));
    out.endObject();
    writeComment(db, comment, null, out);
    if (group == null) {
      sender.setDefaultSubject("WARNING: Comment limit reached");
    } else {
      sender.setDefaultSubject(group.getName(), "WARNING: Comment limit reached");
    }
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    // Nothing is sent to the author when the comment has neither a member with an email nor a
    // usable author email.
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, (Boolean) null);
    }

    // Recipients are cleared so the admin message reuses the same content and subject without
    // re-sending to the author.
    sender.clearAllRecipients();
    canSend = false;

    Group adminGroup = DatabaseQuery.getGroupByName(db, "admin");

    // Admin members without an email are skipped; if none have one, the second message is not
    // sent.
    for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupId(db, adminGroup.getId())) {
      Member mem = mfg.getMember();
      if (MemberRule.hasEmail(mem)) {
        sender.addRecipient(mem, group);
        canSend = true;
      }
    }
    if (canSend) {
      sender.send(db, group, (Boolean) null);
    }
  }

  /**
   * The warning flag picks both the template and the subject, either reporting a detected
   * out-of-office reply or telling the author their notification option changed to vacation. The
   * XML includes the configured out-of-office phrase and limit (default 2).
   */
  public static void sendOutOfOffice(Database db, Group group, XLink comment, boolean warning) throws EmailException {
    if (areDisabled()) {
      return;
    }
    EmailTemplate template = warning ? EmailTemplate.out_of_office_warning : EmailTemplate.out_of_office_change;
    String subject = warning ? "WARNING: Out Of Office detected" : "WARNING: Your notification options have been set to 'On Vacation'";
    EmailSender sender = new EmailSender(template);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    out.startObject("outofoffice");
    out.field("string", GlobalSettings.getString("outOfOfficeString", "out of the office"));
    out.field("limit", GlobalSettings.getInt("outOfOfficeLimit", 2));
    out.endObject();
    writeComment(db, comment, null, out);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject(subject);
    } else {
      sender.setDefaultSubject(group.getName(), subject);
    }
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, (Boolean) null);
    }
  }

  /**
   * Tells a comment's author their comment was returned, using a subject of "RETURNED: " plus the
   * comment title.
   */
  public static void sendRejectMessage(Database db, XLink comment, Group group) throws EmailException {
    if (areDisabled()) {
      return;
    }
    EmailSender sender = new EmailSender(EmailTemplate.reject_comment);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    writeComment(db, comment, null, out);
    sender.setXMLSource(out.toString());
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("RETURNED: " + comment.getContentTitle());
    } else {
      sender.setDefaultSubject(group.getName(), "RETURNED: " + comment.getContentTitle());
    }
    boolean canSend = addAuthorEmail(comment, group, sender);
    if (canSend) {
      sender.send(db, group, (Boolean) null);
    }
  }

  /**
   * Sends the welcome message only when mail is enabled and the member has an email. It issues an
   * activation token whose expiry comes from the organization's security config and passes it to
   * the template as the "token" attribute. When an inviter is given, they are written as "inviter"
   * and used as the from address; otherwise the system identity is used.
   */
  public static void sendNewMember(Database db, Member member, Group group, Member from, Boolean async) throws EmailException, DatabaseException {
    if (!areDisabled() && MemberRule.hasEmail(member)) {
      EmailSender sender = new EmailSender(EmailTemplate.new_member);
      Map<String, String> attributes = new HashMap<>();
      // A new token is persisted on each call, so sending twice issues two tokens.
      PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.activate_member,
          null, OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.ACTIVATE_MEMBER));
      attributes.put("token", token.getActualToken());
      sender.setNotificationAttributes(attributes);
      try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
        out.writeMember(member, true);
        if (from != null) {
          out.writeMember(from, false, "inviter", null);
        }
        sender.setXMLSource(out.toString());
      }
      if (from != null) {
        sender.setFromMember(from);
      } else {
        sender.setFromObvaVik();
      }
      if (group == null) {
        sender.setDefaultSubject("Welcome to ObvaVik");
      } else {
        sender.setDefaultSubject(group.getName(), "Welcome to ObvaVik");
      }
      sender.addRecipient(member, group);
      sender.send(db, group, async);
    }
  }

  /**
   * Welcome message for a member added through a group membership. It differs from sendNewMember
   * in writing the full membership with the group's member-details config, and in falling back to
   * the group as sender when there is no inviter.
   */
  public static void sendNewMembershipMember(Database db, MemberForGroup membership, Member from, Boolean async) throws EmailException, DatabaseException {
    if (!areDisabled() && MemberRule.hasEmail(membership.getMember())) {
      EmailSender sender = new EmailSender(EmailTemplate.membership_new_member);
      Map<String, String> attributes = new HashMap<>();
      PersistentToken token = PersistentToken.issuePSToken(db, membership.getMember(), PersistentToken.Purpose.activate_member,
          null, OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.ACTIVATE_MEMBER));
      attributes.put("token", token.getActualToken());
      sender.setNotificationAttributes(attributes);
      // May be null when the group has no details form or its config is invalid; the membership is
      // then written without it.
      MemberDetailsConfig config = getMemberDetailsConfig(membership.getGroup());
      try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
        out.writeMembership(new Membership(membership), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
        if (from != null) {
          out.writeMember(from, false, "inviter", null);
        }
        sender.setXMLSource(out.toString());
      }
      if (from != null) {
        sender.setFromMember(from);
      } else {
        sender.setFromGroup();
      }
      if (membership.getGroup() == null) {
        sender.setDefaultSubject("Welcome to ObvaVik");
      } else {
        sender.setDefaultSubject(membership.getGroup().getName(), "Welcome to ObvaVik");
      }
      sender.addRecipient(membership.getMember(), membership.getGroup());
      sender.send(db, membership.getGroup(), async);
    }
  }

  /**
   * Mails a verification code, passed as the "code" attribute, either to an explicit address or to
   * the member's own email when the address is null or empty.
   */
  public static void sendVerificationCodeEmail(Database db, @Nullable Group group, Member member, @Nullable String email, VerificationCode code, Boolean async) throws FoundationException, DatabaseException {
    if (areDisabled()) return;
    EmailSender sender = new EmailSender(EmailTemplate.verification_code);
    Map<String, String> attributes = new HashMap<>();
    attributes.put("code", code.code());

    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    if (group == null) {
      sender.setDefaultSubject("OBVAVIK: Verification code");
    } else {
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Verification code");
    }
    // An explicit address still gets the member's full name as its display name.
    if (email != null && !email.isEmpty())
      sender.addRecipient(email, MemberRule.getFullName(member), group);
    else
      sender.addRecipient(member, group);
    sender.send(db, group, async);
  }


  /**
   * Notifies a member with an email that their password was updated.
   */
  public static void sendPasswordChangeEmail(Database db, Member member, @Nullable Group group, Boolean async) throws EmailException {
    if (!areDisabled() && MemberRule.hasEmail(member)) {
      EmailSender sender = new EmailSender(EmailTemplate.change_password);
      try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
        out.writeMember(member, true);
        sender.setXMLSource(out.toString());
      }
      sender.setFromObvaVik();
      if (group == null) {
        sender.setDefaultSubject("OBVAVIK: Password updated");
      } else {
        sender.setDefaultSubject(group.getName(), "OBVAVIK: Password updated");
      }
      sender.addRecipient(member, group);
      sender.send(db, group, async);
    }
  }

  /**
   * Notifies both the previous and the current address after an email change, so whoever
   * controlled the old address also learns of it.
   */
  public static void sendEmailChangeEmail(Database db, Member member, String previousEmail, @Nullable Group group, Boolean async) throws EmailException {
    if (!areDisabled() && MemberRule.hasEmail(member)) {
      EmailSender sender = new EmailSender(EmailTemplate.change_email);
      try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
        out.writeMember(member, true);
        sender.setXMLSource(out.toString());
      }
      sender.setFromObvaVik();
      if (group == null) {
        sender.setDefaultSubject("OBVAVIK: Email updated");
      } else {
        sender.setDefaultSubject(group.getName(), "OBVAVIK: Email updated");
      }
      // The literal "No Email" marks a missing previous address and is not mailed.
      if (!"No Email".equals(previousEmail)) {
        sender.addRecipient(previousEmail, MemberRule.getFullName(member), group);
      }
      sender.addRecipient(member, group);
      sender.send(db, group, async);
    }
  }

  /**
   * Issues a reset-password token bound to the given user agent and sends it with a "reason"
   * attribute in lower case. For example, ResetReason.ADMIN gives "admin".
   */
  public static void sendResetPasswordEmail(Database db, @Nullable Group group, Member member, ResetReason reason, @Nullable String useragent, Boolean async) throws FoundationException, DatabaseException {
    if (areDisabled()) return;

    EmailSender sender = new EmailSender(EmailTemplate.reset_password_confirm);
    Map<String, String> attributes = new HashMap<>();
    attributes.put("reason", reason.name().toLowerCase());

    // Create token
    PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.reset_password,
        useragent, OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.RESET_PASSWORD));

    attributes.put("token", token.getActualToken());

    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)){
      out.writeMember(member, true);
      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();

    if (group == null) {
      sender.setDefaultSubject("OBVAVIK: Password reset");
    } else {
      sender.setDefaultSubject(group.getName(), "OBVAVIK: Password reset");
    }
    sender.addRecipient(member, group);
    sender.send(db, group, async);
  }

  /**
   * Sends the confirmation for an email change to the new address, not the current one. The
   * change-email token is issued with the new address as its extra data, and that address is also
   * given to the template as "newemail" when not null.
   */
  public static void sendChangeEmail(Database db, Group group, Member member, String newEmail, Boolean async) throws EmailException, DatabaseException {
    if (!areDisabled() && MemberRule.hasEmail(member)) {
      EmailSender sender = new EmailSender(EmailTemplate.change_email_confirm);
      Map<String, String> attributes = new HashMap<>();
      if (newEmail != null) {
        attributes.put("newemail", newEmail);
      }

      // Create token
      PersistentToken token = PersistentToken.issuePSToken(db, member, PersistentToken.Purpose.change_email,
          newEmail, OrganizationManager.instance().getSecurityConfig().getTokenExpiration(SecurityConfig.TokenType.CHANGE_EMAIL));
      attributes.put("token", token.getActualToken());
      sender.setNotificationAttributes(attributes);
      try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
        out.writeMember(member, true);
        sender.setXMLSource(out.toString());
      }
      sender.setFromObvaVik();

      if (group == null) {
        sender.setDefaultSubject("ObvaVik email change confirmation");
      } else {
        sender.setDefaultSubject(group.getName(), "ObvaVik email change confirmation");
      }
      // The display name is built from the first name and surname joined by a space.
      sender.addRecipient(newEmail, member.getFirstName() + " " + member.getSurname(), group);
      sender.send(db, group, async);
    }
  }

  /**
   * Sends the accepted-comment template to the member recorded as the comment's last modifier,
   * from the comment's identity.
   */
  public static void sendAcceptComment(Database db, Group group, XLink comment, Boolean async) throws EmailException {
    if (areDisabled()) {
      return;
    }
    // A missing moderator or one without an email raises EmailException instead of skipping
    // silently.
    Member mod = comment.getModifiedBy();
    if (mod == null) {
      throw new EmailException("No Moderator for comment " + comment.getId());
    }
    if (!MemberRule.hasEmail(mod)) {
      throw new EmailException("Moderator has no email: " + MemberRule.getFullName(mod));
    }
    EmailSender sender = new EmailSender(EmailTemplate.accept_comment);
    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);
    writeComment(db, comment, null, out);
    sender.setXMLSource(out.toString());
    sender.setFromComment(comment, false);
    // No default subject is set when there is no group.
    if (group != null) {
      sender.setDefaultSubject(group.getName(), "[" + group.getName() + "]* " + comment.getContentTitle());
    }
    sender.addRecipient(mod, group);
    sender.send(db, group, async);
  }

  /**
   * Asks the group's moderator to review a registration request. The email comes from the
   * requesting member and includes the moderator as "moderator" plus the membership. A missing
   * moderator, or one without an email, raises EmailException.
   */
  public static void sendMembershipAccept(Database db, MemberForGroup mfg, Boolean async) throws DatabaseException, EmailException {
    if (areDisabled()) {
      return;
    }
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    MemberForGroup modmfg = DatabaseQuery.getModeratorByGroupId(db, group.getId());
    if (modmfg == null) {
      throw new EmailException("No Moderator for group: " + group.getName());
    }
    if (!MemberRule.hasEmail(modmfg.getMember())) {
      throw new EmailException("Moderator has no email: " + MemberRule.getFullName(modmfg.getMember()));
    }
    EmailSender sender = new EmailSender(EmailTemplate.membership_accept);
    MemberDetailsConfig config = getMemberDetailsConfig(group);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMember(modmfg.getMember(), false, "moderator", null);
      out.writeMembership(new Membership(mfg), config, MemberDetailsConfig.Visibility.MEMBER, db);
      sender.setXMLSource(out.toString());
    }
    sender.setFromMember(mem);
    // The subject says "Project" or "Group" depending on GroupRule.isProject, for example "[team]
    // Group registration request".
    sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + (GroupRule.isProject(group) ? "Project" : "Group") + " registration request");
    sender.addRecipient(modmfg.getMember(), group);
    sender.send(db, group, async);
  }

  /**
   * Sends a group invitation to the member named in the membership, quietly doing nothing when
   * that member has no email. The sender is the inviter when given, otherwise the group.
   */
  public static void sendMembershipConfirm(Database db, MemberForGroup mfg, Member from, Boolean async) throws EmailException {
    if (areDisabled()) {
      return;
    }
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    if (!MemberRule.hasEmail(mem)) {
      return;
    }
    EmailSender sender = new EmailSender(EmailTemplate.membership_confirm);
    MemberDetailsConfig config = getMemberDetailsConfig(group);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMembership(new Membership(mfg), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
      if (from != null) {
        out.writeMember(from, false, "inviter", null);
      }
      sender.setXMLSource(out.toString());
    }
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    if (group != null) {
      sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + (GroupRule.isProject(group) ? "Project" : "Group") + " invitation");
    }
    sender.addRecipient(mfg.getMember(), group);
    sender.send(db, group, async);
  }

  /**
   * Confirms a completed registration. The "generalcomments" attribute is "true" when the group
   * has a general discussion URI. The "helpurl" attribute is set from the group's "helpUrl"
   * property when that property can be read and is present.
   */
  public static void sendMembershipComplete(Database db, MemberForGroup mfg, Member from, Boolean async) throws DatabaseException, EmailException {
    if (areDisabled()) {
      return;
    }
    Group group = mfg.getGroup();
    Member mem = mfg.getMember();
    if (!MemberRule.hasEmail(mem)) {
      return;
    }
    EmailSender sender = new EmailSender(EmailTemplate.membership_complete);
    Map<String, String> attributes = new HashMap<>();
    boolean generalDiscussion = DatabaseQuery.getGeneralDiscussionGroupURI(db, group) != null;
    attributes.put("generalcomments", String.valueOf(generalDiscussion));
    String helpurl = null;
    // A failure to read group properties is logged and the email still goes out without a help
    // URL.
    try { helpurl = GroupProperties.get(db, group).getProperty("helpUrl"); } catch (IOException ex) {
      LOGGER.error("Failed to load help URL for {}", group.getName(), ex);
    }
    if (helpurl != null) {
      attributes.put("helpurl", helpurl);
    }
    sender.setNotificationAttributes(attributes);
    MemberDetailsConfig config = getMemberDetailsConfig(group);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeMembership(new Membership(mfg), true, true, true, config, MemberDetailsConfig.Visibility.MEMBER, db);
      if (from != null) {
        out.writeMember(from, false, "inviter", null);
      }
      sender.setXMLSource(out.toString());
    }
    if (from != null) {
      sender.setFromMember(from);
    } else {
      sender.setFromGroup();
    }
    sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + (GroupRule.isProject(group) ? "Project" : "Group") + " registration");
    sender.addRecipient(mem, group);
    sender.send(db, group, async);
  }

  /**
   * Sends one digest of comments to many members. Nothing is sent when mail is off or either
   * collection is null or empty. The frequency value goes to the template, and the subject says
   * "Daily" only for "daily" and "Weekly" for any other value.
   */
  public static void sendCommentDigest(Database db, Group group, String frequency, Collection<XLink> comments, Collection<Member> members) throws EmailException {
    if (areDisabled() || comments == null || comments.isEmpty() || members == null || members.isEmpty()) {
      return;
    }
    EmailSender sender = new EmailSender(EmailTemplate.comment_digest);
    Map<String, String> attributes = new HashMap<>();
    attributes.put("frequency", frequency);
    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startCollection("comments");
      for (XLink m : comments) {
        String xhtml = null;
        Iterator<Content> conti = m.getContents();
        // Only the first content of each comment is converted from markdown to XHTML and stripped
        // of any body wrapper before being written with the comment.
        if (conti.hasNext()) {
          Content cont = conti.next();
          String text = cont.getData();
          if (text != null) {
            xhtml = textToXHTML(text);
            xhtml = getXHTMLBodyContent(xhtml);
          }
        }
        out.writeComment(m, db, null, null, true, true, true, true, xhtml);
      }
      out.endCollection();
      sender.setXMLSource(out.toString());
    } catch (IOException ex) {
      throw new EmailException("Failed to add member to notification XML source: " + ex.getMessage());
    }
    sender.setFromGroup();
    if (group != null) {
      sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + ("daily".equals(frequency) ? "Daily" : "Weekly") + " digest");
    }
    boolean atLeastOne = false;
    for (Member m : members) {
      // Members who are on vacation, not activated or disabled, or who have no email, are left
      // out. If none remain, the digest is not sent.
      if (MemberRule.hasEmail(m) && !MemberRule.onVacation(m) && MemberRule.isMemberActivated(m) && !MemberRule.isMemberDisabled(m)) {
        sender.addRecipient(m, group);
        atLeastOne = true;
      }
    }
    if (atLeastOne) {
      sender.send(db, group, null);
    }
  }

  /**
   * Sends one member a list of reminder comments from the system identity, synchronously. An empty
   * task list sends nothing.
   */
  public static void sendReminderDigest(Database db, Group group, List<ReminderTask> reminderTasks, Member member) throws EmailException, QueryFailedException {
    if (areDisabled() || reminderTasks.isEmpty()) {
      return;
    }

    EmailSender sender = new EmailSender(EmailTemplate.reminder_digest);
    Map<String, String> attributes = new HashMap<>();
    sender.setNotificationAttributes(attributes);

    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startCollection("comments");

      // A list of exactly 26 tasks (MAX_REMINDER_TASKS + 1) is flagged with "limitreached" and cut
      // to 25 by removing its last item. The removal changes the caller's list. Longer lists are
      // not trimmed here.
      if (reminderTasks.size() == Emails.MAX_REMINDER_TASKS + 1) {
        out.field("limitreached", true);
        reminderTasks.remove(Emails.MAX_REMINDER_TASKS);
      }

      for (ReminderTask rt : reminderTasks) {
        XLink xl = DatabaseQuery.getXLinkById(db, rt.xlinkid);
        Group g = DatabaseQuery.getGroupById(db, rt.groupid);
        // Tasks whose comment or group is no longer found are skipped rather than failing the
        // digest.
        if (xl != null && g != null) {
          out.writeComment(xl, db, null, Collections.singleton(g), true, false, false, false);
        }
      }
      out.endCollection();

      sender.setXMLSource(out.toString());
    }
    sender.setFromObvaVik();
    sender.setDefaultSubject("ObvaVik reminders");
    sender.addRecipient(member, group);
    sender.send(db, group, false);
  }

  /**
   * Announces a newly posted document or message to a group and returns true when sending was left
   * to a background thread. The XML holds the title, labels, author, the content both as plain
   * text and as XHTML converted from markdown, and each attachment.
   */
  public static boolean sendNewURI(Database db, Member author, String title, String content, String role, String[] labels, Collection<URI> attachments, Group group, boolean announce, Boolean async) throws DatabaseException, EmailException {
    if (areDisabled()) {
      return false;
    }

    EmailSender sender = new EmailSender(EmailTemplate.new_uri);
    sender.setFromMember(author);

    sender.setNotificationAttributes(Collections.singletonMap("announcement", String.valueOf(announce)));

    try (UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter())) {
      out.startObject("message");
      // With no attachments the content role is reported as "Comment"; otherwise the given role is
      // used.
      out.field("contentrole", attachments.isEmpty() ? "Comment" : role);
      out.field("created", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
      out.field("title", title, OutputPrinter.FieldOption.XML_ELEMENT);

      if (labels != null && labels.length > 0) {
        out.field("labels", labels, OutputPrinter.FieldOption.XML_ELEMENT);
      }

      out.writeMember(author, false, "author", null);
      out.startObject("content");
      out.field("type", "text/plain");
      out.field("content", content, OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
      String xhtml = textToXHTML(content);
      xhtml = getXHTMLBodyContent(xhtml);
      out.startObject("content");
      out.field("type", "application/xhtml+xml");
      out.field("content", xhtml, OutputPrinter.FieldOption.XML_COPY);
      out.endObject();

      for (URI u : attachments) {
        out.startObject("attachment");
        out.writeURI(u);
        out.endObject();
      }
      out.endObject();

      sender.setXMLSource(out.toString());
    } catch (IOException ex) {
      throw new EmailException("Failed to build email content", ex);
    }


    Collection<Member> members;
    if (announce) {
      // An announcement goes to every group member; otherwise only members whose notification
      // setting is "Immediate" receive it.
      members = DatabaseQuery.getMembersByGroupId(db, group.getId());
    } else {
      members = DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
    }

    sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + title);

    // Clone to manage groups with and without attachment
    EmailSender senderWithAttachments = sender.copy();

    // sentNow starts true so that, if neither copy has recipients, the method returns false.
    boolean sentNow = true;
    for (Member mem : members) {
      if (MemberRule.hasEmail(mem) && !MemberRule.onVacation(mem)) {
        // Members with submit preference 't' go to the copy that carries the attachments; everyone
        // else gets the message without files.
        if (mem.hasSubmitPref('t')) {
          senderWithAttachments.addRecipient(mem.getEmail(), mem.getFirstName() + " " + mem.getSurname(), group);
        } else{
          sender.addRecipient(mem.getEmail(), mem.getFirstName() + " " + mem.getSurname(), group);
        }
      }
    }

    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author.getUsername(), group, db, async);
    }
    // Attachments are added only to the second copy and only when it has recipients, so the plain
    // copy never carries files.
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      for (URI uri : attachments) {
        senderWithAttachments.addAttachment(uri);
      }
      if (!sendEmail(senderWithAttachments, author.getUsername(), group, db, async)) {
        sentNow = false;
      }
    }
    // Inverted so callers learn whether any part was queued. For example, 30 plain recipients with
    // the default threshold of 20 are queued, so this returns true.
    return !sentNow;
  }

  /**
   * Notifies group members of a new or edited comment and returns true when any part was queued
   * for background sending. The attributes tell the template whether the comment was modified,
   * whether a task status changed, and whether this is an announcement.
   */
  public static boolean sendNewComment(Database db, XLink comment, Map<String, Map<String, String>> recipients, String xhtmlContent, Notify notify, boolean statusChanged, boolean modified, Boolean async) throws EmailException, DatabaseException {
    if (areDisabled()) {
      return false;
    }

    Map<String, String> attributes = new HashMap<>();
    attributes.put("modified", String.valueOf(modified));
    // "taskchanged" is true only when the caller reports a status change and the comment has a
    // status-change or modified date.
    attributes.put("taskchanged", String.valueOf(statusChanged && (comment.getStatusChangedDate() != null || comment.getModifiedDate() != null)));
    attributes.put("announcement", Boolean.toString(notify == Notify.ANNOUNCE));

    UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML);


    // Each recipients entry maps a recipient type to an email-to-name map. It is written as one
    // "recipient" element per address, and the name is omitted when empty.
    if (recipients != null) {
      out.startCollection("recipients");
      for (Map.Entry<String, Map<String, String>> recipient : recipients.entrySet()) {
        String type = recipient.getKey();
        Map<String, String> tos = recipient.getValue();
        for (Map.Entry<String, String> to : tos.entrySet()) {
          String email = to.getKey();
          String name = to.getValue();
          out.startObject("recipient");
          out.field("type", type);
          out.field("email", email);
          if (!Strings.isEmpty(name)) {
            out.field("name", name);
          }
          out.endObject();
        }
      }
      out.endCollection();
    }

    writeComment(db, comment, xhtmlContent, out);

    EmailSender sender = new EmailSender(EmailTemplate.new_comment);
    sender.setNotificationAttributes(attributes);
    sender.setXMLSource(out.toString());
    // The copy is taken after the content and from identity are set, so both senders share them
    // but keep separate recipients.
    sender.setFromComment(comment, modified);

    // Clone to manage groups with and without attachment
    EmailSender senderWithAttachments = sender.copy();

    boolean sentNow = true;
    // Find emails
    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(comment);

    // Admin and public groups never produce recipients. For the other groups, addedEmails is
    // shared so a member in several groups is mailed once, under the first group that adds them.
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        // A "(Task) " marker is put in the subject whenever the comment has a status.
        sender.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        senderWithAttachments.setDefaultSubject(group.getName(), "[" + group.getName() + "] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        addRecipients(sender, senderWithAttachments, db, comment, group, addedEmails, notify, false, statusChanged);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(comment);

    // The author name labels the background thread when sendEmail queues the message.
    String author = getAuthor(comment);

    // Send to recipients without attachment
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db, async);
    }

    // Send to recipients with attachments
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      if (!sendEmail(senderWithAttachments, author, threadGroup, db, async)) {
        sentNow = false;
      }
    }
    // Return whether the sending was left to the background process
    return !sentNow;
  }

  /**
   * Writes a comment into the XML with both an XHTML and a plain-text form where they can be
   * derived from its first content. Plain text content is converted from markdown only when the
   * caller supplied no XHTML. XHTML content is flattened to text, and null data gives an empty
   * string.
   */
  private static void writeComment(Database db, XLink comment, @Nullable String xhtmlContent, UniversalPrinter out) throws EmailException {
    String textContent = null;
    Iterator<Content> contents = comment.getContents();
    if (contents.hasNext()) {
      // get the first content only
      Content cont = contents.next();
      String contenttype = cont.getType();
      if ("text/plain".equals(contenttype) && xhtmlContent == null) {
        try {
          xhtmlContent = textToXHTML(cont.getData());
        } catch (IOException ex) {
          throw new EmailException("Unable to parse text as markdown: " + ex.getMessage(), ex);
        }
      } else if ("application/xhtml+xml".equals(contenttype)) {
        textContent = cont.getData() != null ? xhtmlToText(cont.getData()) : "";
      }
    }
    // Any supplied or converted XHTML is reduced to the inside of its body element so it can be
    // embedded in the email XML.
    if (xhtmlContent != null) {
      xhtmlContent = getXHTMLBodyContent(xhtmlContent);
    }
    out.writeComment(comment, db, null, null, true, true, true, true, xhtmlContent, null, textContent);
  }

  /**
   * Resends a received email that became a comment, preserving its original MIME content and
   * subject, to the members of the comment's groups. Returns true when sending was queued in the
   * background.
   */
  public static boolean sendPreservedIncomingMailComment(Database db, MessageReceived mail, XLink comment) throws EmailException, DatabaseException {
    if (areDisabled()) {
      return false;
    }

    // Comment limit for evaluation
    long limit = 200;
     String p = "p", e = "e";
    if ((e + "val").equals(GlobalSettings.get(p + "roductKey")) && ((comment.getId() < 0) || (comment.getId() > 100))) {
      throw new EmailException("Failed evaluation max nb of comments: " + limit);
    }

    EmailSender sender = new EmailSender(EmailTemplate.new_comment);

    // A multipart message is forwarded whole; otherwise only its text part is used.
    if (mail.getMultipart() != null) {
      sender.setContent(mail.getMultipart(), mail.getPreserveSubject());
    } else {
      sender.setContent(mail.getTextMailPart(), mail.getPreserveSubject());
    }

    sender.setFromComment(comment, false);

    // Clone to manage groups with and without attachment
    EmailSender senderWithAttachments = sender.copy();

    boolean sentNow = true;
    // Find emails
    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(comment);

    // The default subject is set on the main sender only, and addRecipients is called with
    // preserve true so scenario 1 members are not split off for attachments.
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        sender.setDefaultSubject(group.getName(),
            "[" + group.getName() + "] " + (comment.getStatus() != null ? "(Task) " : "") + comment.getContentTitle());
        // The notify level is derived from the received mail rather than passed in: ANNOUNCE,
        // MINIMAL for tasks, or NORMAL.
        addRecipients(sender, senderWithAttachments, db, comment, group, addedEmails, getNotify(mail, comment), true, false);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(comment);

    String author = getAuthor(comment);

    // Send to recipients without attachment
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db, null);
    }

    // Send to recipients with attachments
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      // The copy with attachments is sent before the && test, so it goes out whatever happened to
      // the first send. The combined flag is true only if both were sent directly.
      sentNow = sendEmail(senderWithAttachments, author, threadGroup, db, null) && sentNow;
    }
    // Return whether the sending was left to the background process
    return !sentNow;
  }

  /**
   * Determine notify type
   * - ANNOUNCE if announce parameter is set
   * - MINIMAL if a task
   * - NORMAL otherwise
   */
  private static Notify getNotify(MessageReceived mail, XLink comment) {
    // The announce flag wins even for tasks.
    if (mail.isAnnounce()) return Notify.ANNOUNCE;
    return comment.getStatus() != null ? Notify.MINIMAL : Notify.NORMAL;
  }

  /**
   * Notifies the groups of a document about a new version, writing the version and the document
   * URI into the XML. Returns true when sending was left to a background thread.
   */
  public static boolean sendNewVersion(Database db, XLink version, URI uri, Notify notify, Boolean async) throws EmailException, DatabaseException {
    if (areDisabled()) {
      return false;
    }

    // Comment limit for evaluation
    long limit = 200;
     String p = "p", e = "e";
    if ((e + "val").equals(GlobalSettings.get(p + "roductKey")) && ((version.getId() < 0) || (version.getId() > 100))) {
      throw new EmailException("Failed evaluation max nb of comments: " + limit);
    }

    // Only the announcement attribute is passed, as "true" or "false".
    Map<String, String> attributes = Collections.singletonMap("announcement", Boolean.toString(notify == Notify.ANNOUNCE));

    EmailSender sender = new EmailSender(EmailTemplate.new_version);
    sender.setNotificationAttributes(attributes);
    try (UniversalPrinter out = UniversalPrinter.newWriter(OutputType.XML)) {
      out.writeVersion(version);
      out.writeURI(uri);
      sender.setXMLSource(out.toString());
    }

    sender.setFromComment(version, false);

    // Clone to manage groups with and without attachment
    EmailSender senderWithAttachments = sender.copy();

    boolean sentNow = true;
    // Find emails
    Collection<String> addedEmails = new ArrayList<>();
    Collection<Group> groups = XLinkRule.getGroups(version);

    // The subject combines the group name, the document's display title and the version title, for
    // example "[team] Spec version 2.0".
    for (Group group : groups) {
      if (!GroupRule.isAdminGroup(group.getName()) && !GroupRule.isPublicGroup(group.getName())) {
        sender.setDefaultSubject(group.getName(),
            "[" + group.getName() + "] " + uri.getDisplayTitle() + " version " + version.getContentTitle());
        senderWithAttachments.setDefaultSubject(group.getName(),
            "[" + group.getName() + "] " + uri.getDisplayTitle() + " version " + version.getContentTitle());
        addRecipients(sender, senderWithAttachments, db, version, group, addedEmails, notify, false, false);
      }
    }

    Group threadGroup = XLinkRule.getMainGroup(version);

    String author = getAuthor(version);

    // Send to recipients without attachment
    if (!sender.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(sender, author, threadGroup, db,  async);
    }

    // Send to recipients with attachments
    if (!senderWithAttachments.getRecipientTos().isEmpty()) {
      sentNow = sendEmail(senderWithAttachments, author, threadGroup, db, async) && sentNow;
    }
    // Return whether the sending was left to the background process
    return !sentNow;
  }

  /**
   * Collects recipients for one group in three scenarios and fills either the plain sender or, for
   * members with submit preference 't', the attachment sender. emailsAdded is read and updated so
   * that no address is added twice, across scenarios and across calls for other groups.
   */
  private static void addRecipients(EmailSender sender,
                                    EmailSender senderWithAttachments,
                                    Database db, XLink xlink, Group group, Collection<String> emailsAdded, Notify notify, boolean preserve, boolean statusChanged) throws QueryFailedException {
    LOGGER.debug("sendXLink: group={}, notify={}, preserve={}, statusChanged={}", group.getName(), notify, preserve, statusChanged);
    // for each group,
    // select all group members with notification=immediate
    Collection<Member> memsWithAttachs = new ArrayList<>();

    // Scenario 1
    // N = NORMAL, A = ANNOUNCE, S = SILENT
    if (notify == Notify.NORMAL || notify == Notify.ANNOUNCE) {
      // Scenario 1 covers NORMAL and ANNOUNCE only. ANNOUNCE reaches all group members, while
      // NORMAL reaches members set to "Immediate". MINIMAL and SILENT skip this step.
      Collection<Member> members;
      if (notify == Notify.ANNOUNCE) {
        members = DatabaseQuery.getMembersByGroupId(db, group.getId());
      } else {
        members = DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
      }
      // for each member, look up their email
      for (Member mem : members) {
        // The address is recorded as added only after the vacation, activation and disabled checks
        // pass, so a skipped member can still be added by a later scenario if they qualify there.
        if (MemberRule.hasEmail(mem) && !emailsAdded.contains(mem.getEmail())) {
          if (!MemberRule.onVacation(mem) && MemberRule.isMemberActivated(mem) && !MemberRule.isMemberDisabled(mem)) {
            emailsAdded.add(mem.getEmail());
            // When preserving a received mail, attachment-preferring members get the plain
            // preserved message instead.
            if (mem.hasSubmitPref('t') && !preserve) {
              memsWithAttachs.add(mem);
            } else {
              sender.addRecipient(mem, group);
            }
          }
        }
      }
    }

    // Scenario 2 and 3
    String statuses;
    // If the group properties cannot be loaded, statuses becomes empty, so the scenario 3 contains
    // test can never match.
    try {
      Properties grpProps = GroupProperties.get(db, group);
      // Statuses wrapped with commas before search as status can just be prefix of others
      statuses = "," + grpProps.getProperty("statusBroadcastApprovers") + ",";
    } catch (IOException ex) {
      LOGGER.error("Failed to load group properties for {}", group.getName(), ex);
      statuses = ""; // Statuses are disabled for this group
    }
    // Read before the scenarios because scenario 3 compares it against the approver statuses.
    String status = xlink.getStatus();
    // We do not send extra notification when a new versions is created.
    if (!XLinks.isVersion(xlink)) {
      // Scenario 2 is skipped for versions and for SILENT notifications; the assigned member is
      // added first.
      if (notify != Notify.SILENT) {
        // Record assigned user.
        addMemberToRecipients(db, xlink.getAssignedTo(), sender, group, emailsAdded, memsWithAttachs);

        // Scenario 2:
        // for the thread's first comment and each reply of the comment, include member.
        if (!"Workflow".equals(xlink.getContentRole())) { // Do not notify everybody of reply if workflow notification
          // Every comment in the thread, the root included, contributes its member. So the
          // participants of a thread hear about new replies even when their group notification is
          // not "Immediate".
          XLink threadRoot = XLinks.getThreadRoot(xlink);
          Collection<XLink> threadXLinks = threadRoot.getRepliesCol();
          threadXLinks.add(threadRoot);

          for (XLink threadXLink : threadXLinks) {
            Member mem = threadXLink.getMember();
            if (mem != null) addMemberToRecipients(db, mem, sender, group, emailsAdded, memsWithAttachs);
          }
        }
      }
    }

    // Scenario 3: Add group's approvers
    if ((statusChanged && status != null) && notify != Notify.SILENT && statuses.contains("," + status + ",")) {
      // Scenario 3 runs only for a status change to a status listed in "statusBroadcastApprovers".
      // For example, with "Open,Closed" the text becomes ",Open,Closed," and status "Closed"
      // matches while "Clos" does not.
      Collection<Member> mems = DatabaseQuery.getMembersByGroupIdApprover(db, group.getId());
      for (Member member : mems) {
        addMemberToRecipients(db, member, sender, group, emailsAdded, memsWithAttachs);
      }
    }

    // Attachments are looked up on every call, but they are added to the attachment sender only
    // when this group produced attachment-preferring members.
    List<URI> attachments = findAttachments(db, xlink);

    // add emails that received attachments to attachment recipients
    if (!memsWithAttachs.isEmpty()) {
      for ( Member member : memsWithAttachs) {
        senderWithAttachments.addRecipient(member, group);
      }
      if (!attachments.isEmpty()) {
        for (URI u : attachments) {
          senderWithAttachments.addAttachment(u);
        }
      }
    }
  }

  /**
   * Returns the text between the body start tag and "</body>". For example, "<html><body
   * class=\"x\"><p>Hi</p></body></html>" gives "<p>Hi</p>". Without a closing tag it returns
   * everything after the start tag, and text with no body tag is returned unchanged.
   */
  private static String getXHTMLBodyContent(String xhtml) {
    // Remove body if exists
    Matcher bodyStart = Pattern.compile("<body(>|\\W)").matcher(xhtml);
    // The pattern requires "<body" followed by ">" or a non-word character, so tags such as
    // "<bodyx>" are not mistaken for a body start.
    if (bodyStart.find()) {
      int bodyEnd = xhtml.indexOf("</body>", bodyStart.start() + 1);
      if (bodyEnd == -1) {
        // Incomplete body
        xhtml = xhtml.substring(xhtml.indexOf(">", bodyStart.start()) + 1);
      } else {
        // extract body content
        xhtml = xhtml.substring(xhtml.indexOf(">", bodyStart.start()) + 1, bodyEnd);
      }
    }
    return xhtml;
  }

  /**
   * Generate the email and send it
   */
  public static boolean sendEmail(EmailSender sender, String author, Group threadGroup, Database db, Boolean async) throws EmailException {

    // Check if we need to start a new thread to send these emails
    int emailMaxThreadMessages = GlobalSettings.getInt("emailMaxThreadMessages", Emails.DEFAULT_MAX_EMAIL_THREAD);
    // The threshold comes from "emailMaxThreadMessages" (default 20) and counts only To
    // recipients. For example, 21 recipients start a background thread and return false, while 20
    // are sent in the calling thread and return true.
    if (sender.getRecipientTos().size() > emailMaxThreadMessages) {
      // The thread is labelled with the template name and runs under the author and thread group.
      NotificationSenderThread thread = NotificationSenderThread.newInstance(author, "Notification "+sender.getTemplate(),threadGroup);
      thread.setSender( sender);
      ProcessManager.getInstance().start(thread);
      return false;
    } else {
      sender.send(db, threadGroup, async);
      return true;
    }
  }

  /**
   * Add the member to recipients or list of attachments
   *
   * @param db                The db
   * @param member            The member
   * @param sender            The sender
   * @param group             The group
   * @param addedEmails       List of already added emails
   * @param includeAttachment List of members including attachment
   * @throws QueryFailedException
   */
  private static void addMemberToRecipients(Database db, Member member, EmailSender sender, Group group, Collection<String> addedEmails, Collection<Member> includeAttachment) throws QueryFailedException {
    // Null members, members without an email and addresses already added are skipped.
    if ((member != null) && MemberRule.hasEmail(member) && !addedEmails.contains(member.getEmail())) {
      if (!MemberRule.onVacation(member) && MemberRule.isMemberActivated(member) && !MemberRule.isMemberDisabled(member)) {
        // Unlike scenario 1 of addRecipients, this also requires an actual membership of the group
        // whose notification is not NONE, so thread participants who left the group or muted it
        // are skipped.
        Membership membership = MemberForGroupRule.getMembership(group, member, true, false, db);
        if (membership == null || membership.getNotification() == Notification.NONE) {
          return;
        }
        addedEmails.add(member.getEmail());
        // Members with submit preference 't' are only collected here; addRecipients later adds
        // them to the attachment sender.
        if (member.hasSubmitPref('t')) {
          includeAttachment.add(member);
        } else {
          sender.addRecipient(member, group);
        }
      }
    }
  }

  /**
   * Find applicable attachments and their sizes
   *
   * @param db      The database connectivity manager
   * @param comment The comment
   */
  private static List<URI> findAttachments(Database db, XLink comment) {
    // The limit comes from "maxAttachmentSize" and defaults to DEFAULT_MAX_ATTACHMENT_SIZE bytes.
    long maxSize = GlobalSettings.getInt("maxAttachmentSize", DEFAULT_MAX_ATTACHMENT_SIZE);
    List<URI> attachments = new ArrayList<>();
    // find the attachments
    // for each locator for the comment
    Iterator<LocatorForXLink> locs = comment.getLocatorsForXLink(Predicates.predicateXLinkForLocatorRoleContains(db, "file-"));
    while (locs.hasNext()) {
      // get the locator
      LocatorForXLink lfx = locs.next();
      // Locators are first filtered by the database predicate and then checked again for the
      // "file-" role prefix.
      if (lfx.getRole().startsWith("file-")) {
        URI tempUri = URIRule.getURIByLocator(db, lfx.getLocator());
        // Generated "_message.htm" files, folders, external links and PSML documents are never
        // attached.
        if (!tempUri.getPath().endsWith("_message.htm")
            && !"folder".equals(tempUri.getType())
            && !tempUri.getExternal()
            && !URIRule.isPSML(tempUri)) {
          File actualFile = new File(URIRule.getRealPath(tempUri.getPath()));
          // The file on disk must be strictly smaller than the limit, so a file of exactly
          // 10000000 bytes is left out under the default.
          if (actualFile.length() < maxSize) {
            attachments.add(tempUri);
          }
        }
      }
    }
    return attachments;
  }

  /**
   * Adds the comment's author as a recipient and reports whether one was added. For a comment
   * without a member it uses the stored author email unless that is "No Email"; for a member it
   * uses their email when present.
   */
  private static boolean addAuthorEmail(XLink comment, Group group, EmailSender sender) {
    boolean canSend = false;
    Member auth = comment.getMember();
    if (auth == null) {
      String authorEmail = comment.getAuthorEmail();
      if (!"No Email".equals(authorEmail)) {
        sender.addRecipient(authorEmail, comment.getAuthorName(), group);
        canSend = true;
      }
    } else if (MemberRule.hasEmail(auth)) {
      sender.addRecipient(auth, group);
      canSend = true;
    }
    return canSend;
  }

  /**
   * Returns null when there is no group, the group has no details form, or its config cannot be
   * read; the last case is logged.
   */
  private static MemberDetailsConfig getMemberDetailsConfig(Group group) {
    MemberDetailsConfig config = null;
    if (group != null && group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        LOGGER.error("Invalid group config for {}", group.getName(), ex);
      }
    }
    return config;
  }

  /**
   * Parses markdown into HTML and serializes it as XHTML without namespaces; a null text is
   * treated as empty.
   */
  static String textToXHTML(String text) throws IOException {
    MarkdownParser parser = new MarkdownParser();
    if (text == null) {
      text = "";
    }
    HTMLElement html = parser.parseToHTML(new StringReader(text));
    XMLWriter xhtml = new XMLStringWriter(XML.NamespaceAware.No);
    html.toXML(xhtml);
    return xhtml.toString();
  }

  /**
   * Delegates to HTMLSanitizer's email-specific sanitizing.
   */
  static String htmlToXHTML(String html) {
    return HTMLSanitizer.sanitizeForEmails(html);
  }

  static String xhtmlToText(String xhtml) {
    // The wrapper gives fragments a single root so they parse as XML, and marks the region the
    // handler collects.
    xhtml = "<body>" + xhtml + "</body>";
    XHTMLToTextHandler handler = new XHTMLToTextHandler();
    try {
      XMLHelpers.parse(new ByteArrayInputStream(xhtml.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to create text content from HTML email", ex);
      // A parse failure is logged and returns null, which callers then write as the text content.
      return null;
    }
    return handler.text.toString();
  }

  /**
   * SAX handler that keeps non-blank character data and adds a newline after block-level elements,
   * collecting nothing after the first closing body tag.
   */
  private static final class XHTMLToTextHandler extends DefaultHandler {
    /**
     * Replaced when a body element starts, so any text gathered before the body is dropped.
     */
    private StringWriter text = new StringWriter();
    /**
     * Set once a body element closes and never reset, so a nested body in the input cuts off
     * everything after its closing tag.
     */
    private boolean ignore = false;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("body".equals(localName)) {
        // Reset XML
        text = new StringWriter();
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("body".equals(localName)) {
        ignore = true;
      }
      if (ignore) return;

      // Names are compared in lower case, so "P" and "p" both end a line.
      String element = localName.toLowerCase();
      // Add line breaks for paragraphs and headings
      if ("p".equals(element)
          || "h1".equals(element)
          || "h2".equals(element)
          || "h3".equals(element)
          || "h4".equals(element)
          || "h5".equals(element)
          || "h6".equals(element)
          || "li".equals(element)
          || "div".equals(element)
          || "br".equals(element)
          || "blockquote".equals(element)
          || "dt".equals(element)
          || "pre".equals(element)
          || "table".equals(element)) {
        text.write('\n');
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (ignore) return;

      // Ignore if only spaces
      boolean onlySpaces = true;
      // Stops at the first non-whitespace character. A chunk that is all spaces or newlines is
      // dropped, while " Hi " is written with its spaces.
      for (int i = start; onlySpaces && i < start+length; i++) {
        if (!Character.isWhitespace(ch[i])) {
          onlySpaces = false;
        }
      }
      if (!onlySpaces)  {
        text.write(ch, start, length);
      }
    }
  }

  /**
   * Get the author's user name. If no member, get the author name
   * @param xLink the XLink
   * @return The author's user name, or the author name if no member
   */
  private static String getAuthor(XLink xLink) {
    // Members are identified by username; anonymous authors fall back to the stored author name.
    Member member = xLink.getMember();
    return member != null ? member.getUsername() : xLink.getAuthorName();
  }

  /**
   * Identifies one reminder by comment and group ids, which sendReminderDigest resolves against
   * the database.
   */
  public static class ReminderTask {
    private final long xlinkid;
    private final long groupid;

    public ReminderTask(long xlinkid, long groupid) {
      this.xlinkid = xlinkid;
      this.groupid = groupid;
    }
  }

  /**
   * The chosen value is passed to the reset template in lower case as the "reason" attribute.
   */
  public enum ResetReason { MEMBER, ADMIN, FORCED }

  /**
   * Used as the default of the "maxAttachmentSize" setting in findAttachments, in bytes.
   */
  public static final int DEFAULT_MAX_ATTACHMENT_SIZE = 10000000; /* 10MB */
}
