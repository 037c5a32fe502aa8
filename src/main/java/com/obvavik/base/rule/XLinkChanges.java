package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The class for storing XLink changes. This class is not thread safe.
 *
 */
public class XLinkChanges {

  /** Status values */
  public enum ChangeStatus {UNDEFINED, SUCCESS, ERROR};

  /** Status of the changes - default is UNDEFINED */
  protected ChangeStatus status = ChangeStatus.UNDEFINED;

  /** Optional Status message */
  protected @Nullable String statusMessage = null;

  /** The document containing the XLinks that have been modified. */
  protected URI uri;

  /** Process the commit (Emails etc) asynchronously when not false. */
  protected Boolean async = false;

  /**
   * The collection of XLinkChange objects.
   */
  protected Collection<XLinkChange> changes = new ArrayList<>();

  /**
   * Create a new XLink changes
   *
   * @param uri    the URI (source of XLinks)
   * @param async  whether to process asynchronously
   */
  public XLinkChanges(URI uri, Boolean async) {
    this.uri = uri;
    this.async = async;
  }

  /**
   * Get the process status
   *
   * @return the status
   */
  public ChangeStatus getStatus() {
    return this.status;
  }

  /**
   * @return Any extended status message
   */
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Add an XLink change
   *
   * @param xl             the XLink that is changing
   * @param changeType     the type of change
   * @param notify         whether to notify
   */
  public void addXLinkChange(XLink xl, String changeType, Notify notify) {
    this.changes.add(new XLinkChange(xl, changeType, notify));
  }

  /**
   * Process the changes - send emails etc.
   *
   * @param db the database to use
   *
   * @throws DatabaseException  If thrown by the database or by methods manipulating data
   * @throws EmailException    If thrown while sending emails
   */
  public void process(Database db) throws DatabaseException, EmailException {
    for (XLinkChange xlinkChange : this.changes) {
      boolean statusChanged = xlinkChange.getType().contains("status");
      boolean modified = xlinkChange.getType().contains("modified");
      Notify notify = xlinkChange.getNotify();
      if (notify == Notify.SILENT || !AdminRule.checkDate() || Emails.areDisabled()) {
        continue; // Do nothing
      }
      if ("moderated".equals(xlinkChange.getType())) {
        Emails.sendAcceptComment(db, XLinkRule.getMainGroup(xlinkChange.getXLink()), xlinkChange.getXLink(), this.async);
        this.statusMessage = "Comments submitted to moderator.";
      } else {
        XLink xl = xlinkChange.getXLink();
        boolean delayed = Emails.sendNewComment(db, xl, null, null, notify, statusChanged, modified, this.async);
        if (delayed) this.statusMessage = "Due to the large number of recipients, delivery of notifications may take some time.";
      }
    }
    this.status = ChangeStatus.SUCCESS;
  }

  /**
   * Rollback the changes
   *
   * @param db the database to use
   */
  public void rollback(Database db) {
    for (XLinkChange xLinkChange : this.changes) {
      XLink xl = xLinkChange.getXLink();
      if (xLinkChange.getType().startsWith("added") || xLinkChange.getType().startsWith("status-added")) {
        XLinkRule.archiveXLink(xl);
      } else if ("archived".equals(xLinkChange.getType())) {
        XLinkRule.unarchiveXLink(xl);
      }
    }
  }

}
