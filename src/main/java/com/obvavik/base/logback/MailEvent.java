package com.obvavik.base.logback;

import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A log entry for each mail message you may have.
 *
 */
public final class MailEvent implements XLoggable {

  /** The sender of the mail */
  private String from;

  /** The recipient of the mail */
  private String to;

  /** The subject of the mail */
  private @Nullable String subject;

  /** The message */
  private String message;

  /** True for incoming messages. */
  private final boolean incoming;

  /** Throwable attached to this event (if any) */
  private final StringBuilder throwable = new StringBuilder();

  private MailEvent(boolean inc) {
    this.incoming = inc;
  }

  /**
   * Returns a new mail event for an incoming message.
   *
   * @param from    The sender of the message.
   * @param to      The recipient to which it was addressed (no matter if we fetched it or not).
   * @param subject The message subject.
   *
   * @return A (new) mail event for an incoming message.
   */
  public static MailEvent newIncoming(String from, Collection<String> to, String subject) {
    MailEvent event = new MailEvent(true);
    event.from = from;
    event.to = String.join(",", to);
    event.subject = subject;
    return event;
  }

  /**
   * Returns a new mail event for an outgoing message.
   *
   * @param from    The sender of the message.
   * @param to      The recipient to which it was addressed (no matter if we fetched it or not).
   * @param subject The message subject.
   *
   * @return A (new) mail event for an outgoing message.
   */
  public static MailEvent newOutgoing(String from, String to, String subject) {
    MailEvent event = new MailEvent(false);
    event.from = from;
    event.to = to;
    event.subject = subject;
    return event;
  }

  /**
   * Returns a new mail event for an incoming message.
   *
   * @param from      The sender of the message.
   * @param to        The recipient to which it was addressed (no matter if we fetched it or not).
   * @param subject   The message subject.
   * @param message   A text message providing some details on an event.
   * @param throwable A throwable attached to the message.
   *
   * @return A (new) mail event for an incoming message.
   */
  public static MailEvent newIncoming(String from, Collection<String> to, @Nullable String subject, String message, @Nullable Throwable throwable) {
    MailEvent event = new MailEvent(true);
    event.from = from;
    event.to = String.join(",", to);
    event.subject = subject;
    event.message = message;
    if (throwable != null) {
      StringWriter w = new StringWriter();
      throwable.printStackTrace(new PrintWriter(w));
      event.throwable.append(w);
    }
    return event;
  }

  /**
   * Returns a new mail event for an outgoing message.
   *
   * @param from      The sender of the message.
   * @param to        The recipient to which it was addressed (no matter if we fetched it or not).
   * @param subject   The message subject.
   * @param message   A text message providing some details on an event.
   * @param throwable A throwable attached to the message.
   *
   * @return A (new) mail event for an outgoing message.
   */
  public static MailEvent newOutgoing(String from, String to, String subject, String message, @Nullable Throwable throwable) {
    MailEvent event = new MailEvent(false);
    event.from = from;
    event.to = to;
    event.subject = subject;
    event.message = message;
    if (throwable != null) {
      StringWriter w = new StringWriter();
      throwable.printStackTrace(new PrintWriter(w));
      event.throwable.append(w);
    }
    return event;
  }

  /**
   * Sends the serialised version of the mail log to the specified buffer.
   *
   * @param xml The place to write to.
   * @throws IOException If thrown while writing to the stream.
   */
  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    // mail element
    xml.append("<mail ");
    // sender
    xml.append(" from=\"").append(XMLUtils.escapeAttValue(this.from)).append('\"');
    // recipient
    xml.append(" to=\"").append(XMLUtils.escapeAttValue(this.to)).append('\"');
    // incoming/outgoing
    xml.append(" incoming=\"").append(String.valueOf(this.incoming)).append('\"');
    // subject (if any)
    if (!Strings.isEmpty(this.subject)) xml.append(" subject=\"").append(XMLUtils.escapeAttValue(this.subject)).append('\"');
    // message (if any)
    if (!Strings.isEmpty(this.message)) xml.append(" message=\"").append(XMLUtils.escapeAttValue(this.message)).append('\"');
    if (this.throwable.length() > 0) {
      xml.append(">\r\n  <throwable>")
         .append(XMLUtils.escapeText(this.throwable.toString()))
         .append("</throwable>\r\n</mail>\r\n");
    } else {
      xml.append("/>\r\n");
    }
  }

  @Override
  public String getTicket() {
    return MD5.hash((this.incoming + "-" +this.subject + "-" + this.from + "-" + this.to + "-" + this.message));
  }

  @Override
  public @Nullable Long getGroupID() {
    return null;
  }

  @Override
  public @Nullable String getGroup() {
    return null;
  }

  @Override
  public @Nullable String getUser() {
    return null;
  }

  @Override
  public @Nullable String getTitle() {
    return this.subject;
  }

  @Override
  public XLoggable.TYPE getType() {
    return XLoggable.TYPE.END;
  }

}
