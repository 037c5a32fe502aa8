package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.MalwareScanner;
import com.obvavik.base.security.ScanResult;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.ZipChecker;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Class that parses mail messages and saves attachments, outputting the parsed message as a MessageReceived object
*/
public final class MessageHandler {

  /**
   * Logger.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

  /**
   * MIME Type of HTML content.
   */
  private final static String HTML_MIME = "text/html";

  /**
   * Buffer size.
   */
  private final static int BUFFER_SIZE = 4096;

  /**
   * Max number used for attachments.
   */
  private final static int MAX_ATTACHMENT_INDEX = 1000000000;

  /**
   *
   * Threads scanning attachments.
   */
  private static final AtomicInteger malewareThreads = new AtomicInteger(0);

  /**
   *
   * Max Threads scanning attachments.
   */
  private int maxMalwareThreads = 0;

  private final String attachmentDir;
  private final boolean preserve;
  private final boolean ignoreAttachments;
  private final Long ignoreAttachmentSize;
  private final Long maxAttachmentSize;
  private final MessageReceived received;
  private final @Nullable MalwareScanner malwareClient;

  private Database database = null;
  private String scheme = null;
  private String host = null;
  private int port;

  /**
   * Inner messages are Reply messages attached to the message (and not included in the text body)
   * we must not save the inner messages' text body to avoid saving duplicated content
   */
  private boolean insideInnerMessage = false;

  /**
   * ignoreASize must not be null, as it is unboxed below. The ignore limit is scaled to base64
   * size, where every 3 bytes become 4, rounded up: 1000 becomes ceil(1000 / 3) * 4 = 1336.
   * maxSize is unboxed in handleAttachment, so it must be non-null once a part reaches the size
   * checks.
   */
  public MessageHandler(String attachmentdir, boolean ispreserve, boolean isreply, boolean ignoreatt, Long ignoreASize, Long maxSize){
    this.attachmentDir      = attachmentdir;
    this.preserve           = ispreserve;
    this.ignoreAttachments  = ignoreatt;

    // Ignore attachment size is set as the original message size, but attachment will be encoded as base 64 before received
    this.ignoreAttachmentSize = ((long)Math.ceil(ignoreASize.longValue() / 3.0)) * 4L;
    this.maxAttachmentSize  = maxSize;
    this.received           = new MessageReceived();
    this.received.setReply(isreply);
    this.malwareClient = SecurityUtils.getMalwareClient();
    try {
      // An unparsable value is logged and leaves the limit at 0. Scanning runs only when a malware
      // client exists and this limit is above 0.
      this.maxMalwareThreads = Integer.parseInt(GlobalSettings.getString("malwareMaxEmailThreads", "0"));
    } catch (NumberFormatException ex) {
      LOGGER.error("malwareMaxEmailThreads global property is invalid");
    }
  }

  /**
   * Sets details required to save the attachments on the DB and file system. Must be called before
   * handleMessage() is called.
   *
   * @param ascheme scheme for the attachment URI
   * @param ahost   host for the attachment URI
   * @param aport   port for the attachment URI
   * @param db      Database
   */
  public void setURIDetails(String ascheme, String ahost, int aport, Database db) {
    this.scheme   = ascheme;
    this.port     = aport;
    this.host     = ahost;
    this.database = db;
  }

  /**
   * Sets a starting piece of text to find to start cutting off email footers
   *
   * @param strip If footers should be stripped
   * @param start Text to find to cut off footer, or if null, footers are not cut off
   */
  public void setFooterDetails(boolean strip, String start){
    this.received.setStripFooter(strip);
    this.received.setFooterStart(start);
  }

  /**
   * Reads through a mime message to extract the attachments, as well as the text body / xhtml body.
   *
   * If preserving, a new MessageReceived object is created and returned.
   *
   * @param message The (possibly multpart) message to read
   * @param headers Headers to include in with the text body
   *
   * @return The received object
   *
   * @throws IOException
   * @throws MessagingException
   */
  public MessageReceived handleMessage(MimeMessage message, String headers) throws IOException, MessagingException {
    try {
      // In preserve mode a plain-text message keeps its content as read: headers are not prefixed
      // and the footer is not stripped.
      if (message.isMimeType("text/plain")) {
        String content = getTextContent(message);
        if (this.preserve) {
          MessageReceived msg = new MessageReceived(null, message.getSubject());
          msg.setTextMailPart(content);
          msg.addTextContent(content);
          return msg;

        } else {
          if (this.received.isReply()) {
            content = stripMessageFooter(content, this.received.getFooterStart());
          }
          this.received.setTextMailPart(headers + content);
          this.received.addTextContent(headers + content);
        }

      } else if(message.isMimeType(HTML_MIME)) { // HTML only, no plain text, need to convert to xhtml and plain text
        // The main HTML body is converted to text and XHTML but never written to disk, since
        // mainMessage skips the saving step. Only unnamed HTML is buffered for conversion, so a
        // main HTML body with a filename yields no text.
        handleAttachment(message, true, false); // true as the main attachment
      } else { // Multi-Part, read the body parts
        Object msg_cont = message.getContent();
        if (msg_cont instanceof MimeMultipart) {
          MimeMultipart multi_cont = (MimeMultipart) msg_cont;
          handleMultipart(multi_cont, headers);
          if (this.preserve) {
            MessageReceived msg = new MessageReceived(multi_cont, message.getSubject());
            msg.setXHTMLMailPart(this.received.getXHTMLMailPart());
            Iterator<String> txtContents = this.received.getTextContents();
            while(txtContents.hasNext()) {
              msg.addTextContent(txtContents.next());
            }

            // Add attachments list
            Iterator<String> attachmentURLs = this.received.getAttachmentURIs();
            // With ignoreAttachments set, no URIs are copied to the preserved message.
            while(!this.ignoreAttachments && attachmentURLs.hasNext()) {
              String url = attachmentURLs.next();
              msg.addAttachmentURI(url, this.received.getAttachmentUserTitle(url));
            }
            return msg;
          }
        } else if (!this.ignoreAttachments){ // Only invalid if having the body part
          if (msg_cont instanceof InputStream) {
            handleAttachment((InputStream)msg_cont, message.getContentType(), message.getSize(), message.getFileName(), false, false);
            // A single space marks the primary text part as present, since the body itself was
            // saved as a file.
            this.received.setTextMailPart(" "); // Empty primary text part
          } else {
            throw new IllegalArgumentException("Unknown message type, message received has type "+message.getContentType());
          }
        }
      }

      // Instance RM is for 1 update operation so can complete
      if (!this.preserve) {
        this.received.complete();
      }

    } catch (MessagingException ex) {
      // Delete attachment if failed to update
      Iterator<String> attachments = this.received.getAttachmentURIs();
      while (attachments.hasNext()) {
        String path = attachments.next();
        File attachment = new File(URIRule.getRealPath(Settings.getContextPath(), path));
        if (attachment.exists() && !attachment.delete()) {
          LOGGER.warn("Failed to delete invalid attachment {}", path);
        }
      }
      throw ex;
    }
    return this.received;
  }

  /**
   * Returns the text content of a part.
   *
   * @param part the part to read
   * @return the text content
   * @throws IOException      if an I/O error occurs
   * @throws MessagingException if an error in the message occurs
   */
  private String getTextContent(MimePart part) throws IOException, MessagingException {
    // Return content not really clear, using string to discard content types...
    String content;
    try {
      content = (String)part.getContent();
    } catch (UnsupportedEncodingException ex) {
      InputStream is = part.getInputStream();
      byte[] bytes = IOUtils.toByteArray(is);
      // Assuming this is a cp-850 text, this happens some time
      String type = part.getContentType();
      // Only content types naming cp-850 are decoded on this path. Any other unsupported charset
      // fails with an IOException.
      if (type == null || !type.contains("cp-850")) throw new IOException("Unable to handle email with content type: "+type);
      content = new String(bytes, Charset.forName("Cp850"));
    }
    return content;
  }

  /**
   * Handle a part tagged as content type multipart/*
   * @param multi
   * @throws MessagingException
   * @throws IOException
   */
  private void handleMultipart(MimeMultipart multi, String headers) throws MessagingException, IOException {
    // Empty headers, as passed for nested multiparts, add nothing. Otherwise the headers come
    // before the text of the parts that follow.
    if (!"".equals(headers)) {
      this.received.addTextContent(headers);
    }

    boolean isMixed = multi.getContentType().startsWith("multipart/mixed");
    boolean isRelated = multi.getContentType().startsWith("multipart/related");
    boolean isAlternative = multi.getContentType().startsWith("multipart/alternative");
    // Attachments should only be handled in mixed sections -- the root of multi part
    // when there is no threading, related parts can
    boolean isInAlternative = multi.getParent().getContentType().startsWith("multipart/alternative");
    // Multipart subtypes other than related, alternative and mixed are skipped, along with
    // everything inside them.
    if (isRelated) {
      handleRelated(multi, !isInAlternative);
    } else if (isAlternative) {
      handleAlternative(multi);
    } else if (isMixed) {
      handleMixed(multi);
    }
  }

  /**
   * Handles an email part of which content type is multipart/alternative
   * @param multi
   * @throws MessagingException
   * @throws IOException
   */
  private void handleAlternative(MimeMultipart multi) throws MessagingException, IOException {
    // Each body part can either be the text or html representation of the mail
    for (int i = 0; i < multi.getCount(); i++) {

      // Parts that are neither text, HTML nor multipart/related are ignored, so attachments placed
      // inside an alternative part are never saved.
      MimeBodyPart bp = (MimeBodyPart)multi.getBodyPart(i);
      if (bp.isMimeType("text/plain")) { // Can be a application/stream --> should leave it alone it's an attachment
        // For now if two versions of the text part, we only take the last one.
        String content = getTextContent(bp);
        // Plain-text footers are stripped when the message is a reply, HTML footers when
        // shouldStripFooter is set. The two flags are independent.
        if (this.received.isReply()) {
          content = stripMessageFooter(content, this.received.getFooterStart());
        }

        this.received.addTextContent(content);
        // Inner messages should be preserved in textContent for search, but should not overwrite the textMailPart
        // as this is duplicate content from inside the embedded message
        if (!this.insideInnerMessage) {
          this.received.setTextMailPart(content); // Store it
        }

      } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) {
        // For now if two versions of the xhtml part, we only take the last one.
        String content =  getTextContent(bp);
        // Cut off email footer
        if (this.received.shouldStripFooter()) {
          content = stripMessageFooterHTML(content, this.received.getFooterStart());
        }
        this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
      } else if (bp.getContentType().startsWith("multipart/related")) {
        // Related content nested in the alternative part, its HTML is not saved as an attachment
        handleRelated((MimeMultipart)bp.getContent(), false);
      }
    }
  }

  private void handleRelated(MimeMultipart multi, boolean htmlAsAttachment) throws MessagingException, IOException {
    for (int i = 0; i < multi.getCount(); i++) {
      MimeBodyPart bp = (MimeBodyPart)multi.getBodyPart(i);
      if (bp.isMimeType(HTML_MIME)) {
        // htmlAsAttachment matters only inside an inner message, where the HTML is saved as a file
        // or dropped. Top-level HTML always becomes the XHTML part.
        if (this.insideInnerMessage && htmlAsAttachment) {
          handleAttachment(bp, false, false);
        } else if (!this.insideInnerMessage) { // Don't save text versions of inner messages
          String content = getTextContent(bp);
          // Cut off email footer
          if (this.received.shouldStripFooter()) {
            content = stripMessageFooterHTML(content, this.received.getFooterStart());
          }
          this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
        }

      } else {
        if (!this.insideInnerMessage) { // Don't store parts of the inner messages
          // A top-level non-HTML part is recorded as a related part whether or not saving it later
          // succeeds.
          this.received.addRelatedPart(bp);
        }
        try {
          if (bp.getContent() instanceof MimeMultipart) {
            handleMultipart((MimeMultipart)bp.getContent(), "");
          } else {
            // related=true applies the ignore threshold, so inline parts smaller than it are not
            // saved.
            handleAttachment(bp, false, true);
          }
        } catch (UnsupportedEncodingException ex) {
          // e.g. vCards -- ignore for now
          LOGGER.warn("Ignoring email part with content type: "+bp.getContentType());
        }
      }
    }
  }

  private void handleMixed(MimeMultipart multi) throws IOException, MessagingException {
    boolean isInAlternative = multi.getParent().getContentType().startsWith("multipart/alternative");
    for (int i = 0; i < multi.getCount(); i++) {
      MimeBodyPart bp = (MimeBodyPart)multi.getBodyPart(i);
      // A named text/plain part is an attachment only when there is somewhere to save it. With no
      // attachmentDir it is read as body text instead, since handleAttachment would discard it.
      if (bp.isMimeType("text/plain") && (bp.getFileName() == null || this.attachmentDir == null)) {
        // NOTE: Text attachments have a MIME Type text/plain but have a filename
        String content = getTextContent(bp);
        if (this.received.isReply()) {
          content = stripMessageFooter(content, this.received.getFooterStart());
        }
        this.received.addTextContent(content);
        // Do not store inner message text bodies
        if (!this.insideInnerMessage) {
          this.received.setTextMailPart(content);
        }

      } else if (bp.isMimeType(HTML_MIME) && !this.insideInnerMessage) { // Part is HTML, handle alternative HTML (but not inner message alt HTML)
        // Assume the html is to be displayed as the html
        if (isInAlternative) {
          // Read it as main content
          String content = getTextContent(bp);
          if (this.received.shouldStripFooter()) {
            content = stripMessageFooterHTML(content, this.received.getFooterStart());
          }
          this.received.setXHTMLMailPart(Emails.htmlToXHTML(content));
        } else {
          // Otherwise treat it as an attachment
          handleAttachment(bp, false, false);
        }

      } else { // Not one of the two
        // Is it a multi-part?
        Object bp_cont = bp.getContent();
        if (bp_cont instanceof MimeMultipart) {
          handleMultipart((MimeMultipart)bp_cont, "");

        } else if (bp_cont instanceof MimeMessage) {
          // Part is a message
          MimeMessage msg = (MimeMessage)bp_cont;

          // Get the headers we are interested in
          Enumeration<String> heade = msg.getMatchingHeaderLines(new String[] { "Subject", "Date", "From", "To", "CC"});
          StringBuilder heads = new StringBuilder();
          if (heade.hasMoreElements()) {
            heads.append("-----------------------------------------------------------------------\n");
            while (heade.hasMoreElements()) {
              String line = heade.nextElement();
              // Angle brackets around addresses become spaces in the header block added to the
              // text content.
              line = line.replace('<', ' ');
              line = line.replace('>', ' ');
              heads.append(line).append("\n");
            }
            heads.append("\n");
          }

          // Handle the inner message
          handleInnerMessage(msg, heads.toString());

          // Only the top-level pieces are added to received
          if (!this.insideInnerMessage) {
            // This test runs after handleInnerMessage has restored the flag, so only messages
            // attached at the current level count as top-level parts.
            this.received.addMixedPart(bp);
          }
        } else {
          // HTML parts of inner messages also arrive here, because the HTML branch above excludes
          // them, and they are saved as files.
          handleAttachment(bp, false, false);
        }
      }
    }
  }

  private void handleInnerMessage(MimeMessage message, String headers)  throws IOException, MessagingException {
    // The previous flag is saved so that nested inner messages restore the enclosing state. It is
    // restored only on normal return; an exception leaves the flag set.
    boolean before = this.insideInnerMessage;
    this.insideInnerMessage = true;
   if (message.isMimeType("text/plain")) {
      String content = getTextContent(message);
      if (this.received.isReply()) {
        content = stripMessageFooter(content, this.received.getFooterStart());
      }
      this.received.addTextContent(headers + content);

    } else { // Multi-Part, read the body parts
      Object msg_cont = message.getContent();
      if (msg_cont instanceof MimeMultipart) {
        MimeMultipart multi_cont = (MimeMultipart) msg_cont;
        handleMultipart(multi_cont, headers);

      } else if (msg_cont instanceof MimeMessage) {
        MimeMessage msg2 = (MimeMessage)msg_cont;

        // Get the headers we are interested in
        Enumeration<String> heade = msg2.getMatchingHeaderLines(new String[] { "Subject", "Date", "From", "To", "CC"});
        StringBuilder heads = new StringBuilder();
        if (heade.hasMoreElements()) {
          heads.append("-----------------------------------------------------------------------\n");
          while (heade.hasMoreElements()) {
            String line = heade.nextElement();
            line = line.replace('<', ' ');
            line = line.replace('>', ' ');
            heads.append(line).append("\n");
          }
          heads.append("\n");
        }
        handleInnerMessage(msg2, heads.toString());

      } else {
        // An inner message that is neither text nor multipart is saved whole as one attachment.
        handleAttachment(message, false, false);
      }
    }
    this.insideInnerMessage = before;
  }

  /**
   * Handle an email body part as an attachment.
   * @param bp
   * @param mainMessage If this part is the main message content
   * @param related
   * @throws MessagingException
   */
  private void handleAttachment(MimePart bp, boolean mainMessage, boolean related) throws MessagingException {
    try {
      handleAttachment(bp.getInputStream(), bp.getContentType(), bp.getSize(), bp.getFileName(), mainMessage, related);
    } catch (IOException ex) {
      // Wrapping as MessagingException lets handleMessage delete the attachments already saved.
      throw new MessagingException("Could not load attachment:"+ex.getMessage());
    }
  }

  /**
   * Write the data to file, and add it to the attachments.
   * If it's HTML data, convert it to xhtml and add to textContent and XHTMLContent.
   * @param in
   * @param content_type
   * @param size
   * @param orig_filename
   * @param mainMessage If this part is the main message content
   * @param related
   * @throws MessagingException
   */
  private void handleAttachment(InputStream in, String content_type, int size, String orig_filename, boolean mainMessage, boolean related) throws MessagingException {

    // Don't save attachments if set to ignore, but make sure we save the main message content
    if ((this.ignoreAttachments && !mainMessage) || (this.attachmentDir == null && !mainMessage)) {
      // The main message content is processed even without an attachment directory.
      return;
    }

    // vCards are dropped before the size checks. getSize returns -1 when the size is unknown. That
    // is below any non-negative ignore limit, so a related part of unknown size is skipped, while
    // an unrelated one passes the maximum check.
    if (orig_filename != null && orig_filename.toLowerCase().endsWith(".vcf")) {
      return; // Ignore vcards
    }

    // If the size of the related content is smaller than the ignore size set by user, ignore attachment --> can be linked attachment
    if (related && this.ignoreAttachmentSize != null && this.ignoreAttachmentSize > size) {
      LOGGER.debug("Ignoring related attachment {} because base64 size {} is smaller than limit {}", orig_filename, size, this.ignoreAttachmentSize);
      return;
    }

    // Check max size
    if (size > this.maxAttachmentSize) {
      LOGGER.warn("Ignoring attachment {} because size {} is bigger than limit {}", orig_filename, size, this.maxAttachmentSize);
      return;
    }

    // Otherwise should try and save it
    try {

      StringBuilder userTitle= null;
      String loaded_encoding = null;
      byte[] loaded_data = null;

      if (orig_filename == null) { // Sometimes there is no filename attached
        orig_filename = "attachment-"+System.nanoTime(); // Create unique filename
        /* Try and use the content type header to make sure the correct extension is on the file
           and that the contents of text/html files are read correctly if they are being forwarded */
        if (content_type != null) {
          // Formatted as <MIME type>; <optional stuff>
          content_type = content_type.toLowerCase();
          int i = content_type.indexOf("charset=");
          if (i != -1) {
            // For "text/html; charset=\"iso-8859-1\"; format=flowed" this gives iso-8859-1, and
            // the type becomes text/html. With no charset, UTF-8 is assumed.
            loaded_encoding = content_type.substring(i + "charset=".length()).split(";")[0].trim().replace("\"", "");
          } else {
            loaded_encoding = "UTF-8";
          }
          i = content_type.indexOf(";");
          if (i != -1) {
            content_type = content_type.substring(0, i).trim();
          }
          if (content_type.startsWith(HTML_MIME)) {
            // Only unnamed HTML is buffered, so it can be both saved and converted to text later.
            // A named HTML file is saved byte for byte.
            loaded_data = readBodyPartContent(in);
          }
        }

      } else {
        try {

          orig_filename = MimeUtility.decodeText(orig_filename);
        }
        catch (UnsupportedEncodingException ex) {
          LOGGER.warn("Unable to decode attachment filename {}", orig_filename);
          orig_filename = "attachment"; // For now, lose the extension
        }

        String newfn = RuleUtils.replaceNonFilenameChars(orig_filename);
        newfn = findCorrectFileName(Settings.getContextPath()+"WEB-INF"+File.separator+"temp", newfn);
        if (!orig_filename.equals(newfn)) {
          // The original name is kept as a user title only when sanitising changed it. Later
          // collision suffixes are appended to it in step with the file name.
          userTitle= new StringBuilder(orig_filename);
        }
        orig_filename=newfn;
      }

      if (!mainMessage) {

        // Only need to add an extension for none main messages
        if (content_type != null && orig_filename.indexOf('.') == -1) {
          Enumeration<Object> me = Settings.keys(SettingsFile.MIME);
          String extension = null;
          if (me != null) {
            while (me.hasMoreElements()) {
              String ext = (String)me.nextElement();
              if (content_type.equalsIgnoreCase(Settings.get(SettingsFile.MIME, ext))) {
                extension = ext;

                break;
              }
            }
          }
          if (extension != null) {
            orig_filename = orig_filename+"."+extension;
          }
        }

        String extension = URIRule.getExtension(orig_filename).toLowerCase();

        // Either rejection fails the whole message through the FoundationException handler below.
        if (extension.equals("psml")) {
          throw new FoundationException("PSML files can't be attached");
        }

        if (RuleUtils.forbiddenAttachmentExtensions().contains(extension)) {
          throw new FoundationException("Files with extension ." + extension + " can't be attached as they may be harmful");
        }

        // Try and create the file for output
        String base_path = Settings.getDocumentPath()+File.separator;
        // attachmentDir is joined directly to the file name, so it must end with a separator. If
        // the directory cannot be created, this part is skipped with only a log entry.
        File dir = new File(base_path+this.attachmentDir);
        if (!dir.exists()) {
          if (!dir.mkdirs()) {
            LOGGER.warn("Directory {}{} could not be created.", base_path, this.attachmentDir);
            return;
          }
        }

        // Make sure don't overwrite existing files or URIs
        File f = null;
        String uriPath = null;
        String siteprefix = GlobalSettings.getSitePrefix();
        String filename = orig_filename;
        String[] orig = URIRule.getFilename(orig_filename);

        // Try and save the file
        for(int i = 1; i < MAX_ATTACHMENT_INDEX; i++) {
          // A name is taken only when the file does not exist and its URI is not in the database.
          // Otherwise the next try inserts -1, -2 and so on between the two parts
          // URIRule.getFilename returns. Scheme, host, port and database must be set through
          // setURIDetails before this.
          f = new File(base_path + this.attachmentDir + filename);
          if (!f.exists()) {
            // Check path not already used in database
            uriPath = RuleUtils.urlEncodeFilepath(siteprefix + "/" + this.attachmentDir.replace(File.separatorChar, '/')+filename);
            try {
              if (DatabaseQuery.getURIBySchemeHostPortPath(this.database, this.scheme, this.host, this.port, uriPath) == null) {
                break; // Done
              }
            } catch (QueryFailedException e) {
              LOGGER.error("Failed to save an email attachment: error when querying DB for existing URI with path {}", uriPath,  e);
              return;
            }
          }

          // Try a different filename as this one already exists - make sure user title is different
          filename = orig[0]+"-"+i+orig[1];
          if (userTitle != null)
            userTitle.append("-").append(i);
        }

        // Both streams are closed: this one by try-with-resources, the input by
        // readBodyPartContent. The ZIP check below runs on the written file. A rejected archive is
        // deleted and skipped without failing the message and without recording a URI.
        try (OutputStream outs = new FileOutputStream(f)) {
          if (loaded_data != null) {
            outs.write(loaded_data);
          }
          else {
            readBodyPartContent(in, outs);
          }
        }

        // Check the zip file contents
        if ("zip".equalsIgnoreCase(extension) && !checkZip(f)) {
          // Delete malicious ZIP file and stop processing
          if (!f.delete()) {
            LOGGER.warn("Failed to delete malicious ZIP file {}", f.getAbsolutePath());
            f.deleteOnExit();
          }
          return;
        }

        // Check the attached file with the malware scanning client if available
        if (this.malwareClient != null && this.maxMalwareThreads > 0) {
          String result = scan(f);
          if (result != null) {
            // Delete malicious file and all attachment received so far.
            if (!f.delete()) {
              LOGGER.error("Failed to delete attachment containing malware {}", f.getAbsolutePath());
              f.deleteOnExit();
            }
            for (File a: this.received.getScannedFiles()) {
              if (!a.delete()) {
                LOGGER.warn("Failed to delete attachment from rejected email {}", a.getAbsolutePath());
                a.deleteOnExit();
              }
            }
            // This IllegalArgumentException is caught neither by this method's handlers nor by the
            // MessagingException handler in handleMessage, so it reaches the caller directly. That
            // is why the current file and every file scanned earlier for this message are deleted
            // here first.
            throw new IllegalArgumentException(result);
          }
          // Recorded so that a later malware hit in the same message also deletes this file.
          this.received.addScannedFile(f);
        }

        if (uriPath != null) {
          this.received.addAttachmentURI(uriPath, userTitle == null ? null : userTitle.toString());
        }
      }

      // If it was html read it, then use the text to pass the contents of it out
      if (loaded_data != null) {
        // With a charset name, new String throws UnsupportedEncodingException for an unknown
        // charset. That is caught below and logged, leaving the file saved and its URI recorded,
        // but with no text extracted and hasAttachments not set.
        String html = new String(loaded_data, loaded_encoding);
        if (this.received.shouldStripFooter()) {
          html = stripMessageFooterHTML(html, this.received.getFooterStart());
        }

        // Convert to xhtml to check for validity
        String xhtml = Emails.htmlToXHTML(html);
        String text = Emails.xhtmlToText(xhtml);
        this.received.addTextContent(text);

        // Only set the mail parts if it is not an inner message
        if (!this.insideInnerMessage) {
          this.received.setTextMailPart(text);
          this.received.setXHTMLMailPart(xhtml);
        }
      }

      // Mark that one attachment has been saved
      this.received.setHasAttachments();

    } catch (FoundationException ex) {
      // Forbidden extensions fail the whole message: the MessagingException reaches handleMessage,
      // which deletes the attachments saved so far and rethrows. The IOException and
      // MessagingException handler below only logs, so those failures skip just this part.
      throw new MessagingException(ex.getMessage());

    } catch (IOException | MessagingException ex) {
      LOGGER.warn("Failed to save an email attachment", ex);
    }
  }

  /**
   * Returns null only when the scanner reports OK. Any other outcome, including an exception or a
   * full scan pool, yields the message the caller throws.
   */
  private @Nullable String scan(final File file) {
    // Refuse to scan too many emails (file) at the same time
    if (malewareThreads.incrementAndGet() > this.maxMalwareThreads) {
      malewareThreads.decrementAndGet();
      LOGGER.error("Too many malware scanning email threads");
      return "Too many malware scanning threads, try again later";
    }

    try {
      try (final InputStream is = new FileInputStream(file)) {
        final ScanResult result = this.malwareClient.scan(is);
        if (!ScanResult.Status.OK.equals(result.getStatus())) {
          if (ScanResult.Status.VIRUS_FOUND.equals(result.getStatus())) {
            return "Malware "+result.getSignature()+" found in file "+file.getName();
          }
          LOGGER.error("Error scanning emailed file {}: {}", file.getName(), result.getOutput());
          return "Error scanning file "+file.getName();
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Error scanning emailed file {}", file.getName(), ex);
      return "Malware scanning failed";
    } finally {
      malewareThreads.decrementAndGet();
    }
    return null;
  }

  public static boolean checkZip(File zipFile) {
    final ZipChecker checker = new ZipChecker(zipFile);
    checker.check();
    if (checker.hasError()) {
      LOGGER.warn("Ignoring malicious/invalid ZIP file: {}", checker.getError());
      return false;
    }
    return true;
  }

  /**
   * Loads the contents of a body part into the return array and returns it
   * @param ins The stream of the part that is to be read
   * @return the array of bytes
   * @throws IOException
   * @throws MessagingException
   */
  public static byte[] readBodyPartContent(InputStream ins) throws IOException, MessagingException {

    // Create a new output and read part data into it
    try (ByteArrayOutputStream outs = new ByteArrayOutputStream()) {
      readBodyPartContent(ins, outs);
      return outs.toByteArray();
    }
  }

  public static void readBodyPartContent(InputStream ins, OutputStream outs) throws IOException {

    // Read part data into output
    if (ins != null) {
      // The caller's stream is closed here although it was opened elsewhere. A null stream writes
      // nothing, and reads returning 0 just loop.
      try (InputStream stream = ins) {
        byte[] buff = new byte[BUFFER_SIZE];
        boolean reading_file = true;
        while (reading_file) {
          int j = ins.read(buff, 0, BUFFER_SIZE);
          if (j > 0) {
            outs.write(buff, 0, j);
          }
          if (j == -1) {
            reading_file = false;
          }
        }
      }
    }
  }

  /**
   * Return the file in <code>name</code>, otherwise replace characters in name with underscores until a valid name is found
   *
   * Uses the createNewFile method on the file object, which is OS specific. Thus this method calls it
   * successively until it finds a name that works.
   *
   * @param tempDir Directory used to test the file names.
   * @param name File name.
   * @return modified file name.
   */
  private static String findCorrectFileName(String tempDir, String name) {
    if (!new File(tempDir).mkdirs()) { // first make sure tempDir exists
      return name;
    }
    File f = new File(tempDir, name);
    String filename = name;
    while (true) {
      try {
        // The probe file is removed at once; only the working name is returned.
        if (f.createNewFile()) {
          if (!f.delete()) f.deleteOnExit();
          return f.getName();
        }
      } catch (IOException ioe) {
        LOGGER.warn("IO Error when creating new attachment file", ioe);
      }
      // When the name cannot be created, the longest creatable prefix is found, the character
      // after it is replaced by an underscore, and the whole name is tried again. If "a:b.txt"
      // fails but the prefix "a" can be created, the name becomes "a_b.txt".
      for (int i = filename.length() - 1; i >= 0; i--) {
        if (i == 0) {
          filename = "_" + filename.substring(1);
        }
        File temp = new File(tempDir, filename.substring(0, i));
        try {
          if (temp.createNewFile()) {
            if (!temp.delete()) temp.deleteOnExit();
            filename = filename.substring(0, i) + "_" + filename.substring(i + 1);
            break;
          }
        } catch (IOException ioe) {
          LOGGER.warn("IO Error when creating new attachment file", ioe);
        }
      }
      f = new File(tempDir, filename);
    }
  }

  /**
   * Input: the html content of the email
   * If there is unwanted content (e.g email footer content), may want to remove this
   * @param content the html content
   * @param startTextToFind comma separated texts marking the start of the footer
   * @return the content without the footer
   */
  private static String stripMessageFooterHTML(String content, String startTextToFind) {
    if (content == null) {
      return content;
    }
    // Replace all whitespace sequences with a single space
    String oneline = content.replaceAll("\\s+", " ");
    int indexstart = indexOfText(oneline, startTextToFind);
    if (indexstart == -1) {
      return content; // Didn't find anything
    }

    String newContent = oneline.substring(0, indexstart);
    // Cutting "<html><body><div><p>Hello" gives "</p></div>" from closingTags, then the notice,
    // then "</body></html>".
    newContent += closingTags(newContent)
        + "<p>Go to the website to view the rest of this discussion.</p>";

    if (!newContent.contains("</body>")) {
      newContent += "</body>";
    }
    if (!newContent.contains("</html>")) {
      newContent += "</html>";
    }
    return newContent;
  }

  /**
   * Returns the closing tags required for the html, assume it is valid xhtml.
   * @param html
   * @return the closing tags required for the html
   */
  private static String closingTags(String html) {
    int lastStart = html.lastIndexOf('<');
    if (lastStart == -1) {
      return "";
    }

    // Closing tags are skipped backwards to reach the last opening tag.
    while (html.charAt(lastStart+1) == '/') {
      lastStart = html.lastIndexOf('<', lastStart-1);
      if (lastStart == -1) {
        return "";
      }
    }

    // Otherwise we are in the last tag
    String tagName = html.substring(lastStart+1, html.indexOf('>', lastStart)).replaceAll("\\s(.*)$", "");
    // br has no closing tag and is skipped. body stops the walk, since the caller appends it. A
    // tag already closed after its opening also ends the walk.
    if ("br".equals(tagName)) {
      return closingTags(html.substring(0, lastStart));
    } else if ("body".equals(tagName)) {
      return "";
    } else if (html.indexOf("</"+tagName+">", lastStart) != -1) {
      // Have closing tag, check next
      return "";
    } else {
      return "</" + tagName +">"+ closingTags(html.substring(0, lastStart));
    }
  }

  /**
   * Finds the earliest of the last occurrences of some texts within a string
   *
   * Note: The text must not be split over tags, for example <br/> must not be in the middle of the text
   *
   * @param original The original string to search
   * @param tofind   A comma separated list of texts
   * @return the index if found, or -1 if not found
   */
  private static int indexOfText(String original, String tofind) {
    if (tofind == null || original == null) {
      return -1;
    }
    // Split the text by commas, then use lastIndexOf to check if in the text
    String[] textToFind = Strings.split(tofind, ',');
    // Each marker uses its last occurrence, and the smallest of those wins. With markers
    // "--,Regards", a last "--" at 120 and a last "Regards" at 80 give 80. Null content or null
    // markers give -1.
    int index = -1;
    for (String element : textToFind) {
      int thisindex = original.lastIndexOf(element);
      if (thisindex != -1 && (thisindex < index || index == -1)) {
        index = thisindex;
      }
    }
    return index;
  }

  /**
   * Cuts off the end of an email from the input (e.g removing email footers)
   * @return String with the message footer chopped off
   */
  private static String stripMessageFooter(String content, String startTextToFind) {
    int index = content == null ? -1 : indexOfText(content, startTextToFind);
    if (index == -1) {
      return content;
    }

    String newContent = content.substring(0, index);
    // The notice is appended directly to the cut text with no line break.
    newContent += "> Go to the website to view the rest of this discussion.";
    return newContent;
  }

}
