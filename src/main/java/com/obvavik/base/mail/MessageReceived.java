package com.obvavik.base.mail;

import com.obvavik.common.util.Strings;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates a received mail message.
 */
public final class MessageReceived {

  private String textMailPart = null;
  private String xhtmlMailPart = null;
  private final List<String> textContents = new ArrayList<>();
  private final List<BodyPart> relatedParts = new ArrayList<>();
  private final List<BodyPart> mixedParts = new ArrayList<>();
  private MimeMultipart multipart = null;
  private final Map<String, String> attachmentURIs = new HashMap<>();
  private boolean _announce = false;
  private boolean _preserve = false;
  private boolean _reply = false;
  private boolean _hasAttachments = false;
  private boolean _stripFooter = true;
  private String _footerStart = null;
  private String preserveSubject = null;
  private List<File> scannedFiles = new ArrayList<>();

  public MessageReceived() {}

  public MessageReceived(MimeMultipart multi, String subject) {
    this.multipart = multi;
    this.preserveSubject = subject;
  }

  public void setAnnounce(boolean announce) {
    this._announce = announce;
  }

  public void setPreserve(boolean preserve) {
    this._preserve = preserve;
  }

  public boolean isAnnounce() {
    return this._announce;
  }

  public boolean isPreserve() {
    return this._preserve;
  }

  public boolean isReply() {
    return this._reply;
  }

  public void setReply(boolean reply) {
    this._reply = reply;
  }

  public void setStripFooter(boolean stripFooter) {
    this._stripFooter = stripFooter;
  }

  public void setFooterStart(String footerStart) {
    this._footerStart = footerStart;
  }

  public boolean shouldStripFooter() {
    return this._stripFooter && this._reply;
  }

  public String getFooterStart() {
    return this._footerStart;
  }

  public MimeMultipart getMultipart() {
    return this.multipart;
  }

  public String getPreserveSubject() {
    return this.preserveSubject;
  }

  /**
   * Adds a textual content to this message.
   *
   * @param text The text to add.
   */
  public void addTextContent(String text) {
    this.textContents.add(text);
  }

  /**
   * Stores the textMail part.
   *
   * @param text The text to add.
   */
  public void setTextMailPart(String text) {
    this.textMailPart = text;
  }

  /**
   * @return an iterator over all text contents in this message.
   */
  public Iterator<String> getTextContents() {
    return this.textContents.iterator();
  }

  /**
   * Sets the XHTML content of this email.
   *
   * @param xhtml Contains the XHTML content.
   */
  public void setXHTMLMailPart(String xhtml) {
    if (!Strings.isEmpty(xhtml)) {
      this.xhtmlMailPart = xhtml;
    }
  }

  /**
   * @return The text part of the email (or <code>null</code> if empty).
   */
  public String getTextMailPart() {
    return this.textMailPart;
  }

  /**
   * @return the XHTML part of the email (or <code>null</code> if empty).
   */
  public String getXHTMLMailPart() {
    return this.xhtmlMailPart;
  }

  /**
   * Adds a BodyPart to the related parts.
   *
   * @param part The body part to add.
   */
  public void addRelatedPart(BodyPart part) {
    this.relatedParts.add(part);
  }

  /**
   * @return <code>true</code> if this message has related parts.
   */
  public boolean isRelatedMultipart() {
    return !this.relatedParts.isEmpty();
  }

  /**
   * @return an Iterator containing all the related parts.
   */
  public Iterator<BodyPart> getRelatedParts() {
    return this.relatedParts.iterator();
  }

  /**
   * Adds a BodyPart to the mixed parts.
   *
   * @param part The body part to add.
   */
  public void addMixedPart(BodyPart part) {
    this.mixedParts.add(part);
  }

  /**
   * @return <code>true</code> if this message has mixed parts.
   */
  public boolean isMixedMultipart() {
    return !this.mixedParts.isEmpty();
  }

  /**
   * @return an Iterator containing all the mixed parts.
   */
  public Iterator<BodyPart> getMixedParts() {
    return this.mixedParts.iterator();
  }

  /**
   * Marks this message as having attachments.
   */
  public void setHasAttachments() {
    this._hasAttachments = true;
  }

  public boolean hasAttachments() {
    return this._hasAttachments;
  }

  /**
   *
   * @param path Path relative to the folder of the thread for the attachment.
   * @param userTitle User defined title of the attachment.
   */
  public void addAttachmentURI(String path, String userTitle) {
    this.attachmentURIs.put(path, userTitle);
  }

  /**
   * @return An iterator that provides access to the list of attachment URIs (stored locally).
   */
  public Iterator<String> getAttachmentURIs() {
    return this.attachmentURIs.keySet().iterator();
  }

  /**
   *
   * @param path The path to look up the title.
   * @return The user defined title.
   */
  public String getAttachmentUserTitle(String path) {
    return this.attachmentURIs.get(path);
  }

  public void complete() throws MessagingException {
    if (this.textMailPart == null && this.xhtmlMailPart == null)
      throw new MessagingException("Email must have a Text part or an HTML part");
    if (this.textMailPart == null && this.xhtmlMailPart != null) {
      this.textMailPart = Emails.xhtmlToText(this.xhtmlMailPart);
    }
    if (this.xhtmlMailPart == null && this.textMailPart != null) {
      try {
        this.xhtmlMailPart = Emails.textToXHTML(this.textMailPart);
      } catch (IOException ex) {
        throw new MessagingException("Unable to parse text as markdown: " +ex.getMessage(), ex);
      }
    }
  }

  public List<File> getScannedFiles() {
    return scannedFiles;
  }

  public void addScannedFile(File file) {
    this.scannedFiles.add(file);
  }

}
