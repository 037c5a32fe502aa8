package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;

/**
 * The Process Thread is the base class for all 'threads' in the application. Instead of extending
 * Thread, extend this class. This makes it easier to get threads running, cancelling, etc than using
 * Thread directly. An unique ID is generated to identify the thread which will be the same
 * across sessions (assuming the server hasn't been restart).
 *
 */
public abstract class ProcessThread implements Runnable, XMLWritable, UniversallyPrintable {

  /**
   * Username who created this thread
   */
  private final String username;

  /**
   * The group ID of the panel which created/owns this thread.
   */
  private final Long groupId;

  /**
   * The group name of the panel which created/owns this thread.
   */
  private final String group;

  /**
   * The name of this task
   */
  private String name;

  /**
   * A flag to tell thread that user has requested cancellation. If this flag is checked and true,
   * then thread should interrupt processing and finish.
   */
  private boolean wasCancelled = false;

  /**
   * A flag which indicates that one or more errors have occurred
   */
  private boolean hasError = false;

  /**
   * A flag which indicates that one or more warnings have occurred
   */
  private boolean hasWarning = false;

  /**
   * The id tag of the thread (an MD5 hash of the time and a count).
   */
  private @Nullable String threadId = null;

  /**
   * A model str containing the status etc of the thread on the polling of the webserver.
   */
  private final ProcessStage status;

  /**
   * The logger for this thread and process manager.
   */
  private @Nullable ProcessLogger logger = null;

  /**
   * When was the thread last updated
   */
  private long lastUpdated;

  /**
   * Date when the thread was created
   */
  private Date started;

  /**
   * When the thread fails, set a message about the reason it failed.
   */
  private @Nullable String failMessage = null;

  /**
   * Constructor given the ID of the user
   * @param username The ID of the sane account
   * @param name The name of the thread (title only)
   * @param groupId The user's group id
   * @param groupName The user's group name
   */
  protected ProcessThread(final String username, final String name, final Long groupId, final String groupName) {
    this.username = username;
    this.name = name;
    this.groupId = groupId;
    this.group = groupName;
    this.status = new ProcessStage(this);
    this.lastUpdated = System.currentTimeMillis();
    this.started = new Date();
  }

  /**
   * Constructor given the ID of the user
   * @param username the ID of the sane account
   * @param name The name of the thread (title only)
   * @param group The user's group
   */
  protected ProcessThread(final String username, final String name, final @Nullable Group group) {
    this.username = username;
    this.name = name;
    this.groupId = group != null? group.getId() : -1L;
    this.group = group != null? group.getName() : "~";
    this.status = new ProcessStage(this);
    this.lastUpdated = System.currentTimeMillis();
    this.started = new Date();
  }

  /**
   * Called by the PSProcessManager when the thread is added to the PSProcessManager
   * threadsList (for polling). Also sets the thread's PSLogger.
   * @param id the thread ID
   * @param logger the logger dedicated to this process
   */
  public final void setIDAndLogger(final String id, final ProcessLogger logger) {
    if (this.threadId == null) this.threadId = id;
    this.logger = logger;
  }

  /**
   * Set the name of the thread. This may be used to change the name afterwards
   * @param name The thread name
   */
  public final void setName(final String name) {
    this.name = name;
  }

  /**
   * @return the failMessage
   */
  public final @Nullable String getFailMessage() {
    return this.failMessage;
  }

  /**
   * @return the name
   */
  public final String getName() {
    return this.name;
  }

  /**
   * @return the username
   */
  public final String getUsername() {
    return this.username;
  }

  /**
   * @return the threadID
   */
  public final @Nullable String getThreadID() {
    return this.threadId;
  }

  /**
   * @return the logger
   */
  public final @Nullable ProcessLogger getLogger() {
    return this.logger;
  }

  /**
   * @return the groupID
   */
  public final Long getGroupID() {
    return this.groupId;
  }

  /**
   * @return the group
   */
  public final String getGroup() {
    return this.group;
  }

  /**
   * @return true if the thread status is either: Cancelled, Completed or Faild.
   */
  public final boolean isFinished() {
    return this.status.isFinished();
  }

  /**
   * Flag the thread as cancelled.
   */
  public void cancel() {
    this.wasCancelled = true;
  }

  /**
   * @return {@code true} if one or more errors have occurred
   */
  public final boolean hasError() {
    return this.hasError || this.failMessage != null;
  }

  /**
   * @return {@code true} if one or more warnings have occurred
   */
  public final boolean hasWarning() {
    return this.hasWarning;
  }

  /**
   * Update the thread status and create a log entry for the current status.
   * @param status the status to update to
   * @param msg the message for the status
   */
  public final void updateStatus(final ProcessStage.Status status, final String msg) {
    updateStatus(status, msg, true);
  }

  /**
   * Call this method if there is a problem within the thread which means processing cannot proceed!
   * The message is reported as the failure when the thread completes.
   * @param message the message to print
   */
  public final void fail(final String message) {
    this.failMessage = message;
  }

  /**
   * @return true if this thread was cancelled
   */
  public final boolean wasCancelled() {
    return this.wasCancelled;
  }

  /**
   * This is called by run(..) after the process(..) method has finished. If there was an error
   * (failMessage), then this method sets the failed flag and prints to the log that the thread
   * failed and why. Otherwise, it simply prints that the process succeeded.
   * @param successMessage the message
   */
  public final void complete(final @Nullable String successMessage) {
    if (this.wasCancelled) {
      updateStatus(ProcessStage.Status.CANCELLED, this.name + " was cancelled.");

    } else if (this.failMessage != null) {
      updateStatus(ProcessStage.Status.FAILED, this.failMessage);

    } else if (this.hasError) {
      updateStatus(ProcessStage.Status.FAILED, this.name + " failed due to one or more unknown errors.");

    } else {
      updateStatus(ProcessStage.Status.COMPLETED,
          successMessage == null ? this.name + " succeeded." : successMessage);
    }
  }

  // this run(..) method wraps the process(..) method in a try{}finally{} to catch runtime errors
  // and ensure that the thread status is complete or cancelled!
  @Override
  public void run() {
    try {
      process();

    } catch (Throwable ex) {
      LoggerFactory.getLogger(ProcessThread.class).error("Process thread failed",ex);
      String message = ex.getMessage();
      fail(message == null? "An unknown error occurred in the process" : message);
      complete("failed");

    } finally {
      if (!this.status.isFinished()) {
        fail("The process failed to finish appropriately");
        complete("failed");
      }
    }
  }

  /**
   * Executes task associated with this thread and remember to call, at the end,
   * complete("<success message>") which will print the success of the process OR the failure if
   * there was an error reported via fail("<error message>" ).
   */
  public abstract void process();

  /**
   * Return a thread status. Safer to retrieve it this way.
   * @return The thread's current status.
   */
  public ProcessStage getCurrentStatus() {
    ProcessStage cloned = new ProcessStage(this);
    cloned.setMessage(this.status.getMessage());
    cloned.setStatus(this.status.getStatus());
    return cloned;
  }

  /**
   * A thread tell its status to the webserver which is stored and eventually given back to the
   * client when polling for updates. Also logs status updates.
   * @param aStatus The state of the thread
   * @param aMsg The threadList information, reason of failure, etc.
   * @param log Toggle logger output
   */
  public void updateStatus(final ProcessStage.Status aStatus, final String aMsg, final boolean log) {
    this.lastUpdated = System.currentTimeMillis();
    this.status.setStatus(aStatus);
    this.status.setMessage(aMsg);

    // log the status
    if (log && this.logger != null) {
      this.logger.threadStatus(this.status);
    }

    if (aStatus == ProcessStage.Status.ERROR)
      this.hasError = true;

    else if (aStatus == ProcessStage.Status.WARNING)
      this.hasWarning = true;
  }

  /**
   * Returns the string representation of the thread.
   * @return the thread as a string
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    StringBuilder out = new StringBuilder();
    out.append("Thread Id=").append(this.threadId);
    out.append(" Name=").append(this.name);
    out.append(" User=").append(this.username);
    out.append(" Group=").append(this.group);
    if (this.status != null) {
      out.append(" Status=").append(this.status.getStatus());
      out.append(" Message=").append(this.status.getMessage());
    }
    return out.toString();
  }

  /**
   * Output the thread
   * @return the thread as XML
   */
  public final String toXML() {
    XMLOutputPrinter xml = new XMLOutputPrinter();
    print(xml);
    return xml.toString();
  }

  @Override
  @Deprecated(since="6.0000", forRemoval=false)
  public final void toXML(final XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }


  @Override
  public final void print(OutputPrinter out) {
    out.startObject("thread");
    out.field("id", this.threadId);
    out.field("name", this.name);
    out.field("username", this.username);
    out.field("groupid", this.groupId);
    out.field("started", ISO8601.format(this.started.getTime(), ISO8601.DATETIME));
    if (this.status != null) {
      if (this.status.getStatus() != null) out.field("status", this.status.getStatus().toString().toLowerCase());
      String message = this.status.getMessage();
      if (message != null && !message.startsWith("<")) {
        out.field("message", message, OutputPrinter.FieldOption.XML_ELEMENT);
      } else if (message != null) {
        out.startObject("message");
        out.field("message", message, OutputPrinter.FieldOption.XML_COPY);
        out.endObject();
      }
    }
    writeThreadElements(out);
    out.endObject();
  }

  /**
   * Override this method to write additional elements to the output stream when logging the status.
   * @param out The XMLOutputPrinter to write to
   */
  public void writeThreadElements(final OutputPrinter out) {
    // no-op
  }

  /**
   * Return the time
   * @return the time
   */
  public final long getLastUpdated() {
    return this.lastUpdated;
  }

}
