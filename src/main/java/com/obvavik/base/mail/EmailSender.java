package com.obvavik.base.mail;

import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the emails of a notification and sends them, one message per recipient, to the SMTP server of the
 * setting <code>smtpServerAddress</code> (<code>host[:port]</code>, port 25 by default).
 *
 * <p>The body is the content set with a <code>setContent</code> method or else the output of the email
 * template <code>email/{template}.xsl</code> of the group's template (falling back on the global and default
 * templates). The stylesheet transforms a <code>notification</code> element (the template name, the website,
 * the notification attributes and, when the template has one, the recipient's <code>unsubscribe</code> token,
 * as attributes; then the <code>recipient</code>, the <code>group</code>, the <code>organization</code> email
 * settings and the XML source as children) into XHTML, whose <code>title</code> overrides the default subject.
 * Messages are signed with DKIM when the organization config of the template sets a DKIM domain and selector.
 */
@NonNullByDefault
public final class EmailSender {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

  /**
   * DOTALL lets a title that spans lines match. The reluctant group stops at the first closing
   * tag.
   */
  private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL);

  /**
   * Null only when the content is set with a setContent method; render() then refuses to run.
   */
  private final @Nullable EmailTemplate template;

  /** Whether an HTML alternative is sent with the text. */
  private final boolean html;

  /**
   * Starts as the template's default and is changed by the setFrom methods. With no group, the
   * system address is used whatever this is.
   */
  private From from;

  /** The name of the member the email is from. */
  private @Nullable String fromName = null;

  /**
   * Passed to the background process in send(). It stays "system" unless a member is set.
   */
  private String username = "system";

  /** The comment the email is about, for unsubscribe tokens. */
  private @Nullable Long xlinkId = null;

  /**
   * Needed together with the template, or render() throws.
   */
  private @Nullable String xmlSource = null;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private @Nullable String defaultSubject = null;

  private final Map<String, String> groupSubjects = new HashMap<>();

  /**
   * The content fields take precedence in body(): the multipart first, then the incoming email,
   * then this text. The template is rendered only when all three are null.
   */
  private @Nullable String text = null;

  private @Nullable MimeMultipart multipart = null;

  private @Nullable MimeMessage incoming = null;

  /**
   * Text of the part placed before the returned email; empty when null.
   */
  private @Nullable String error = null;

  /**
   * When set, overrides both the XSL title and the default subjects.
   */
  private @Nullable String subject = null;

  /**
   * A LinkedHashSet keeps the order of attachments and drops a real path added twice.
   */
  private final Set<String> attachments = new LinkedHashSet<>();

  private final List<Recipient> recipients = new ArrayList<>();

  /**
   * Reset at the start of each immediate sending.
   */
  private final List<String> unsent = new ArrayList<>();

  /** The group of the notification, for recipients added without one. */
  private @Nullable Group group = null;

  /**
   * @param template the email template, <code>null</code> for content set with <code>setContent</code>
   */
  public EmailSender(@Nullable EmailTemplate template) {
    this(template, true);
  }

  /**
   * @param template the email template, <code>null</code> for content set with <code>setContent</code>
   * @param html     whether to send an HTML alternative with the text, <code>false</code> for plain text only
   */
  public EmailSender(@Nullable EmailTemplate template, boolean html) {
    this.template = template;
    this.html = html;
    // Without a template the system address is the default sender.
    this.from = template != null ? template.defaultFrom() : From.obvavik;
  }

  /**
   * @return the email template, <code>null</code> if none
   */
  public @Nullable EmailTemplate getTemplate() {
    return this.template;
  }

  /** Sends from the system address of the organization. */
  public void setFromObvaVik() {
    this.from = From.obvavik;
  }

  /** Sends from the address of the recipient's group. */
  public void setFromGroup() {
    this.from = From.group;
  }

  /**
   * Sends in the name of a member, from the address of the recipient's group.
   *
   * @param member the member
   */
  public void setFromMember(Member member) {
    this.from = From.member;
    this.fromName = MemberRule.getFullName(member);
    this.username = member.getUsername();
  }

  /**
   * Sends in the name of the author of a comment (or of the member who modified it), from the address of
   * the recipient's group.
   *
   * @param comment  the comment
   * @param modified whether the comment was modified
   */
  public void setFromComment(XLink comment, boolean modified) {
    // The modifier is used only when the comment was modified and has one; otherwise the author
    // member. When neither is a member, the author name is shown and the username keeps its
    // previous value.
    Member member = modified && comment.getModifiedBy() != null ? comment.getModifiedBy() : comment.getMember();
    this.from = From.member;
    this.fromName = member != null ? MemberRule.getFullName(member) : comment.getAuthorName();
    if (member != null) this.username = member.getUsername();
    this.xlinkId = comment.getId();
  }

  /**
   * Adds a recipient, unless the address is already a recipient.
   *
   * @param email the email address
   * @param name  the name of the recipient
   * @param group the group the email is sent for
   */
  public void addRecipient(String email, @Nullable String name, @Nullable Group group) {
    // Compared ignoring case, so the first name and group given for an address are kept.
    if (this.recipients.stream().noneMatch(r -> r.email.equalsIgnoreCase(email)))
      this.recipients.add(new Recipient(email, name, group));
  }

  /**
   * @param member the member to add as recipient
   * @param group  the group the email is sent for
   */
  public void addRecipient(Member member, @Nullable Group group) {
    addRecipient(member.getEmail(), MemberRule.getFullName(member), group);
  }

  /** Removes all the recipients. */
  public void clearAllRecipients() {
    this.recipients.clear();
    // Also cleared so that getUnsentAddresses() reports no address that is no longer a recipient.
    this.unsent.clear();
  }

  /**
   * @return the email addresses of the recipients
   */
  public List<String> getRecipientTos() {
    return this.recipients.stream().map(r -> r.email).collect(Collectors.toList());
  }

  /**
   * @return the addresses that the last sending failed to reach
   */
  public List<String> getUnsentAddresses() {
    // A copy, so callers cannot change the list that sendImmediately fills.
    return new ArrayList<>(this.unsent);
  }

  /**
   * @param xml the XML of the notification (one or more elements) given to the email template
   */
  public void setXMLSource(String xml) {
    this.xmlSource = xml;
  }

  /**
   * @param attributes the attributes of the notification given to the email template (token, code…)
   */
  public void setNotificationAttributes(Map<String, String> attributes) {
    // Replaces the previous attributes rather than merging with them.
    this.attributes.clear();
    this.attributes.putAll(attributes);
  }

  /**
   * @param subject the subject of emails sent for a group without a subject of its own
   */
  public void setDefaultSubject(String subject) {
    this.defaultSubject = subject;
  }

  /**
   * @param groupName the name of the group
   * @param subject   the subject of emails sent for that group
   */
  public void setDefaultSubject(String groupName, String subject) {
    this.groupSubjects.put(groupName, subject);
  }

  /**
   * @param text    the text of the email, used instead of the template
   * @param subject the subject, <code>null</code> for the default subject
   */
  public void setContent(String text, @Nullable String subject) {
    this.text = text;
    this.subject = subject;
  }

  /**
   * @param multipart the content of the email as is, e.g. a received email
   * @param subject   the subject, <code>null</code> for the default subject
   */
  public void setContent(MimeMultipart multipart, @Nullable String subject) {
    this.multipart = multipart;
    this.subject = subject;
  }

  /**
   * @param incoming an email to send back, attached to a text part with the error
   * @param subject  the subject
   * @param error    the error that the email caused, if any
   */
  public void setContent(MimeMessage incoming, String subject, @Nullable String error) {
    this.incoming = incoming;
    this.subject = subject;
    this.error = error;
  }

  /**
   * Attaches the file of a document; the same file is attached once.
   *
   * @param uri the document
   */
  public void addAttachment(URI uri) {
    this.attachments.add(URIRule.getRealPath(uri.getPath()));
  }

  /**
   * @return a copy of this sender, with its own lists of recipients and attachments
   */
  public EmailSender copy() {
    // The lists and maps get their own entries, but the multipart, the incoming message and the
    // group are the same objects. The unsent list starts empty.
    EmailSender copy = new EmailSender(this.template, this.html);
    copy.from = this.from;
    copy.fromName = this.fromName;
    copy.username = this.username;
    copy.xlinkId = this.xlinkId;
    copy.xmlSource = this.xmlSource;
    copy.attributes.putAll(this.attributes);
    copy.defaultSubject = this.defaultSubject;
    copy.groupSubjects.putAll(this.groupSubjects);
    copy.text = this.text;
    copy.multipart = this.multipart;
    copy.incoming = this.incoming;
    copy.error = this.error;
    copy.subject = this.subject;
    copy.attachments.addAll(this.attachments);
    copy.recipients.addAll(this.recipients);
    copy.group = this.group;
    return copy;
  }

  /**
   * Sends the emails, now or in a background process.
   *
   * @param db    the database, for group details (may be <code>null</code>)
   * @param group the group of the notification, for recipients without one
   * @param async whether to send in the background, <code>null</code> for the setting <code>smtpAsync</code>
   *
   * @throws EmailException if an email cannot be built or sent
   */
  public void send(@Nullable Database db, @Nullable Group group, @Nullable Boolean async) throws EmailException {
    // Recorded before the empty check, so the group is kept even when nothing is sent.
    if (group != null) this.group = group;
    // With no recipients this returns before the SMTP setting is checked, unlike sendImmediately.
    if (this.recipients.isEmpty()) return;
    if (async != null ? async : GlobalSettings.getBoolean("smtpAsync", false)) {
      // The background process is given this same instance, and its failures are not thrown to the
      // caller.
      NotificationSenderThread thread = NotificationSenderThread.newInstance(this.username,
          "Notification " + (this.template != null ? this.template : "email"), this.group);
      thread.setSender(this);
      ProcessManager.getInstance().start(thread);
    } else {
      sendImmediately(db);
      // Every recipient is tried first; one exception then lists all the failed addresses.
      if (!this.unsent.isEmpty()) throw new EmailException("Unable to send email to " + String.join(", ", this.unsent));
    }
  }

  /**
   * Sends the emails now; the addresses that fail are then returned by {@link #getUnsentAddresses()}.
   *
   * @param db the database, for group details (may be <code>null</code>)
   *
   * @throws EmailException if there is no SMTP server, it cannot be reached or the template fails
   */
  public void sendImmediately(@Nullable Database db) throws EmailException {
    this.unsent.clear();
    String server = GlobalSettings.getString("smtpServerAddress", "");
    // Thrown even when there are no recipients.
    if (server.isEmpty()) throw new EmailException("Emails are disabled: no SMTP server address");
    if (this.recipients.isEmpty()) return;
    // For example "smtp.local:2525" gives host "smtp.local" and port 2525, and "smtp.local" gives
    // port 25. A colon at index 0 is left in the host.
    int colon = server.lastIndexOf(':');
    Properties props = new Properties();
    props.put("mail.smtp.host", colon > 0 ? server.substring(0, colon) : server);
    props.put("mail.smtp.port", colon > 0 ? server.substring(colon + 1) : "25");
    // Timeouts in milliseconds (30 s to connect, 60 s per read). Without them, the socket waits
    // with no limit on a stalled server.
    props.put("mail.smtp.connectiontimeout", "30000");
    props.put("mail.smtp.timeout", "60000");
    Session session = Session.getInstance(props);
    // Each stylesheet is compiled once per sending and reused for every recipient. Edited files
    // are picked up by the next sending.
    Map<File, Templates> stylesheets = new HashMap<>();
    Transport transport;
    try {
      transport = session.getTransport("smtp");
      transport.connect();
    } catch (MessagingException ex) {
      // Nothing was sent, so every recipient counts as unsent.
      this.unsent.addAll(getRecipientTos());
      throw new EmailException("Unable to connect to the SMTP server " + server + ": " + ex.getMessage(), ex);
    }
    try {
      // A MessagingException or IOException for one recipient is logged and the loop goes on. An
      // EmailException from building a message is not caught: it ends the loop and the remaining
      // recipients are not added to unsent.
      for (Recipient recipient : this.recipients) {
        // Stays null when building fails, so the error is logged with an empty sender.
        MimeMessage message = null;
        try {
          message = message(session, recipient, db, stylesheets);
          transport.sendMessage(message, message.getAllRecipients());
          MailLogger.logInfo(MailEvent.newOutgoing(sender(message), recipient.email, message.getSubject()));
        } catch (MessagingException | IOException ex) {
          LOGGER.warn("Unable to send email to {}", recipient.email, ex);
          this.unsent.add(recipient.email);
          MailLogger.logError(MailEvent.newOutgoing(sender(message), recipient.email,
              Objects.toString(this.subject, ""), "Unable to send email: " + ex.getMessage(), ex));
        }
      }
    } finally {
      // A failure to close is only logged, so it cannot hide the result of the sending.
      try {
        transport.close();
      } catch (MessagingException ex) {
        LOGGER.warn("Unable to close the connection to the SMTP server {}", server, ex);
      }
    }
  }

  private MimeMessage message(Session session, Recipient recipient, @Nullable Database db, Map<File, Templates> stylesheets)
      throws EmailException, MessagingException, IOException {
    // The recipient's own group wins over the group of the notification.
    Group g = recipient.group != null ? recipient.group : this.group;
    // The organization config may be null; every later use checks for it.
    String kit = g != null && g.getOwnerDirectory() != null ? g.getOwnerDirectory() : GlobalSettings.getGlobalTemplate("default");
    EmailConfig config = OrganizationManager.instance().getEmailConfig(kit);
    String body = this.text;
    String xhtml = null;
    String title = this.subject;
    if (body == null && this.multipart == null && this.incoming == null) {
      xhtml = render(recipient, g, db, config, stylesheets);
      Matcher m = TITLE.matcher(xhtml);
      // The XSL title is used only when no subject was set and it is not blank.
      if (title == null && m.find() && !m.group(1).isBlank()) title = XMLHelpers.xmlToText(m.group(1)).trim();
      // A leading XML declaration and DOCTYPE are stripped so they do not reach the text part. A
      // null conversion gives an empty body.
      body = Objects.toString(Emails.xhtmlToText(xhtml.replaceFirst("^\\s*(<\\?xml[^>]*>)?\\s*(<!DOCTYPE[^>]*>)?", "")), "");
    } else if (body != null && this.html) {
      String converted = Emails.textToXHTML(body);
      // No html element is wrapped around a converted result that already starts with a body
      // element.
      xhtml = converted.startsWith("<body") ? "<html>" + converted + "</html>" : "<html><body>" + converted + "</body></html>";
    }
    // A subject for the group's name wins over the default subject. It may still be null, which
    // gives an empty subject.
    if (title == null) title = g != null ? this.groupSubjects.getOrDefault(g.getName(), this.defaultSubject) : this.defaultSubject;
    MimeMessage message = new MimeMessage(session);
    message.setFrom(from(g, config));
    message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient.email, recipient.name, "UTF-8"));
    message.setSubject(Objects.toString(title, ""), "UTF-8");
    message.setSentDate(new Date());
    // Without attachments the body is the message itself; otherwise it becomes the first part of a
    // multipart/mixed.
    if (this.attachments.isEmpty()) {
      body(message, body, this.html ? xhtml : null);
    } else {
      MimeMultipart mixed = new MimeMultipart();
      MimeBodyPart part = new MimeBodyPart();
      body(part, body, this.html ? xhtml : null);
      mixed.addBodyPart(part);
      for (String path : this.attachments) {
        File file = new File(path);
        // A missing file is skipped with a warning and the message is still sent.
        if (!file.isFile()) {
          LOGGER.warn("Attachment not found: {}", path);
          continue;
        }
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.attachFile(file);
        mixed.addBodyPart(attachment);
      }
      message.setContent(mixed);
    }
    // Headers must be final before signing, since DKIM signs headers and body and any later change
    // would break the signature.
    message.saveChanges();
    // All three conditions are needed; a null DKIMDisabled counts as enabled.
    if (config != null && config.getDKIMDomain() != null && config.getDKIMSelector() != null && !Boolean.TRUE.equals(config.getDKIMDisabled())) {
      return DKIMSigner.sign(session, message, config.getDKIMDomain(), config.getDKIMSelector(), OrganizationManager.getDKIMPrivateKey(kit));
    }
    return message;
  }

  private void body(MimePart part, @Nullable String body, @Nullable String xhtml) throws MessagingException {
    // For a multipart or an incoming email, the html flag and the text are not used.
    if (this.multipart != null) {
      part.setContent(this.multipart);
    } else if (this.incoming != null) {
      MimeMultipart mixed = new MimeMultipart();
      MimeBodyPart explanation = new MimeBodyPart();
      explanation.setText(Objects.toString(this.error, ""), "UTF-8");
      mixed.addBodyPart(explanation);
      MimeBodyPart original = new MimeBodyPart();
      // Attached as message/rfc822 so the original is returned whole, headers included.
      original.setContent(this.incoming, "message/rfc822");
      mixed.addBodyPart(original);
      part.setContent(mixed);
    } else if (xhtml == null) {
      part.setText(Objects.toString(body, ""), "UTF-8");
    } else {
      // The plain part comes first: in multipart/alternative, clients show the last part they
      // support.
      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart plain = new MimeBodyPart();
      plain.setText(Objects.toString(body, ""), "UTF-8");
      alternative.addBodyPart(plain);
      MimeBodyPart rich = new MimeBodyPart();
      rich.setContent(xhtml, "text/html; charset=UTF-8");
      alternative.addBodyPart(rich);
      part.setContent(alternative);
    }
  }

  private String render(Recipient recipient, @Nullable Group g, @Nullable Database db, @Nullable EmailConfig config,
      Map<File, Templates> stylesheets) throws EmailException {
    // Both the template and the XML source are required.
    if (this.template == null || this.xmlSource == null) throw new EmailException("No content for the email");
    File xsl = new TemplateFiles(g != null ? g.getOwnerDirectory() : null).findFile("email/" + this.template + ".xsl");
    if (xsl == null) throw new EmailException("Email template not found: email/" + this.template + ".xsl");
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("notification", true);
    xml.attribute("template", this.template.toString());
    xml.attribute("website", GlobalSettings.get("webSiteAddress"));
    xml.attribute("siteprefix", GlobalSettings.getSitePrefix());
    // Added after the fixed attributes, in the order given.
    this.attributes.forEach(xml::attribute);
    // Only when the template has an unsubscribe token and a group is known. The token ties the
    // group ID, the address and the comment ID, which may be null.
    if (this.template.hasUnsubscribeToken() && g != null)
      xml.attribute("unsubscribe", UnsubscribeToken.generateToken(g.getId(), recipient.email, this.xlinkId));
    xml.openElement("recipient");
    xml.attribute("email", recipient.email);
    xml.attribute("name", recipient.name);
    xml.closeElement();
    if (g != null) new UniversalPrinter(new XMLOutputPrinter(xml)).writeGroup(g, true, true, true, db);
    if (config != null) {
      xml.openElement("organization", true);
      xml.writeXML(config.getNotificationXML());
      xml.closeElement();
    }
    // Written as raw XML and possibly several elements, hence the single notification root around
    // it.
    xml.writeXML(this.xmlSource);
    xml.closeElement();
    try {
      Templates stylesheet = stylesheets.get(xsl);
      if (stylesheet == null) {
        TransformerFactory factory = TransformerFactory.newInstance();
        // Secure processing is on, external DTDs are refused, and stylesheet imports and includes
        // are limited to files.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "file");
        stylesheet = factory.newTemplates(new StreamSource(xsl));
        stylesheets.put(xsl, stylesheet);
      }
      Transformer transformer = stylesheet.newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new StreamSource(new StringReader(xml.toString())), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      // The location points to the faulty place in the XSL file.
      throw new EmailException("Unable to apply email template " + xsl + ": " + ex.getMessageAndLocation(), ex);
    }
  }

  private InternetAddress from(@Nullable Group g, @Nullable EmailConfig config) throws IOException {
    // Falls back on the webSiteAddress setting, then on "localhost".
    String domain = config != null && config.getEmailDomain() != null ? config.getEmailDomain()
        : GlobalSettings.getString("webSiteAddress", "localhost");
    String system = config != null && config.getSenderEmail() != null ? config.getSenderEmail() : "noreply@" + domain;
    String systemName = config != null && config.getSenderName() != null ? config.getSenderName() : "ObvaVik";
    // With no group, the system address is used even when sending from a member or group.
    if (g == null || this.from == From.obvavik) return new InternetAddress(system, systemName, "UTF-8");
    // A member's name is shown only for From.member; otherwise the group title, then the group
    // name. The address is always the group name at the domain.
    String name = this.from == From.member && this.fromName != null ? this.fromName
        : g.getTitle() != null ? g.getTitle() : g.getName();
    return new InternetAddress(g.getName() + '@' + domain, name, "UTF-8");
  }

  /**
   * Never throws and returns "" when unknown, since it is used for logging after failures.
   */
  private static String sender(@Nullable MimeMessage message) {
    try {
      Address[] from = message != null ? message.getFrom() : null;
      return from != null && from.length > 0 ? from[0].toString() : "";
    } catch (MessagingException ex) {
      return "";
    }
  }

  /**
   * A recipient and the group the email is sent for.
   */
  private static final class Recipient {

    final String email;

    final @Nullable String name;

    final @Nullable Group group;

    Recipient(String email, @Nullable String name, @Nullable Group group) {
      this.email = email;
      this.name = name;
      this.group = group;
    }
  }

}
