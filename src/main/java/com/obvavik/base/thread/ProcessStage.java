package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Stores the status of a given PSThread.
 */
public final class ProcessStage implements XLoggable {

  /**
   * The available status for a thread
   *
   */
  public enum Status {
    /** Process has been initialised */
    INITIALISED,

    /** Status to indicate the process is in progress */
    INPROGRESS,

    /** Status to indicate the process had an error */
    ERROR,

    /** Status to indicate there was a warning on the process */
    WARNING,

    /** Status to indicate the process was cancelled */
    CANCELLED,

    /** Status to indicate the process was completed */
    COMPLETED,

    /** Status to indicate the process failed */
    FAILED
  }

  /**
   * The status : In progress, cancelled, completed, failed, etc..
   */
  private Status status = Status.INITIALISED;

  /**
   * Status message: A brief reason of what's occuring or the cause of a failure.
   */
  private @Nullable String message = null;

  /**
   * The thread from which this status was issued
   */
  private final ProcessThread thread;

  /**
   * Create a new stage for the specified thread.
   * @param dad the PSThread parent
   */
  public ProcessStage(final ProcessThread dad) {
    this.thread = dad;
  }

  /**
   * Set the status to the specified argument.
   * @param status the new status
   */
  public void setStatus(final Status status) {
    this.status = status;
  }

  /**
   * Is the process finished (completed, cancelled or failed)?
   * @return {@code true} if the thread is finished
   */
  public boolean isFinished() {
    return this.status.equals(ProcessStage.Status.CANCELLED) ||
      this.status.equals(ProcessStage.Status.FAILED) ||
      this.status.equals(ProcessStage.Status.COMPLETED);
  }

  /**
   * Set the message
   * @param message the new message
   */
  public void setMessage(final String message) {
    this.message = message;
  }

  /**
   * @return the message, or null if there is none
   */
  public @Nullable String getMessage() {
    return this.message;
  }

  /**
   * @return the status
   */
  public Status getStatus() {
    return this.status;
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<thread");
    attribute(xml, "status", this.status.toString());
    if (this.message != null && this.message.startsWith("<threadid ")) {
      xml.append(">");
      xml.append(this.message);
      xml.append("</thread>");
    } else if (this.message != null) {
      attribute(xml, "message", this.message);
      xml.append(" />");
    } else {
      xml.append(" />");
    }
  }

  @Override
  public @Nullable String getTicket() {
    return this.thread.getThreadID();
  }

  @Override
  public String getUser() {
    return this.thread.getUsername();
  }

  @Override
  public String getTitle() {
    return this.thread.getName();
  }

  @Override
  public Long getGroupID() {
    return this.thread.getGroupID();
  }

  @Override
  public String getGroup() {
    return this.thread.getGroup();
  }

  @Override
  public XLoggable.@Nullable TYPE getType() {
    if (this.status == Status.INITIALISED) return TYPE.START;
    if (isFinished()) return TYPE.END;
    return null;
  }

  static void attribute(Appendable xml, String name, String value) throws IOException {
    xml.append(' ');
    xml.append(name).append('=').append('"');
    xml.append(XMLUtils.escapeAttValue(value));
    xml.append('"');
  }

}
