package com.obvavik.base.mail;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.model.Group;

import java.util.Collection;

/**
 *
 * Basic email sending thread.
 *
 */
public final class NotificationSenderThread extends ProcessThread {

  /**
   * The email sender.
   */
  private EmailSender sender = null;

  /**
   *
   * @param username  The ID of the user of the operation
   * @param name      The name of the operation
   * @param group     The group in which the thread is running.
   */
  private NotificationSenderThread(String username, String name, Group group) {
    super(username, name, group);
  }

  /**
   * Stores the email sender.
   * 
   * @param sender The sender holding the message to be delivered.
   */
  public void setSender(EmailSender sender) {
    this.sender = sender.copy();
  }

  /**
   * Sends the message in the sender.
   */
  @Override
  public void process() {
    Database db = null;
    String finalMessage;

    try {
      db = Database.open();
      finalMessage = "Email successfully sent";
    } catch (OpenDatabaseException ex) {
      this.fail("Fail to open database: " + ex.getMessage());
      return;
    }

    try {
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Sending email to " + this.sender.getRecipientTos().size() + " recipients");
      this.sender.sendImmediately(db);
      Collection<String> unsent = this.sender.getUnsentAddresses();
      if (unsent != null && !unsent.isEmpty()) {
        StringBuilder msg = new StringBuilder();
        msg.append("Failed to send notification to ").append(unsent.size()).append(" member");
        msg.append(unsent.size() == 1 ? "" : "s").append(": ");
        boolean first = true;
        for (String email : unsent) {
          if (!first) msg.append(", ");
          msg.append(email);
          first = false;
        }
        this.updateStatus(ProcessStage.Status.WARNING, msg.toString());
        finalMessage = "Email sent with warnings";
      }
    } catch (EmailException ex) {
      this.fail("Fail to send message: " + ex.getMessage());
      return;
    } finally {
      this.complete(finalMessage);
      ProcessManager.getInstance().clearIfFinished(this.getThreadID());
      db.close();
      db = null;
    }
  }

  /**
   * Creates a new instance of this class.
   * 
   * @param username The username
   * @param name     The name of the operation
   * @param group    The group
   * 
   * @return the new instance
   */
  public static NotificationSenderThread newInstance(String username, String name, Group group) {
    return new NotificationSenderThread(username, name, group);
  }

}
