/*
 * Holds mutable descriptive values for a single document (size, several dates, MIME type,
 * description, URL, priority and assignee) through plain setters and getters, with no validation
 * or derived values.
 */
package com.obvavik.base.document;

import java.util.Date;

public final class DocumentMetadata {

  /**
   * Stays -1 until setSize is called, so -1 marks a size that was never set; setSize accepts any
   * value, including negatives.
   */
  private long _size = -1;

  /**
   * Date fields keep the caller's object: setters store the reference and getters return the same
   * one, so later changes to that Date show through here.
   */
  private Date _lastModified = null;

  private String _mimeType = null;
  
  private String _description = null;
  
  private String _url = null;
  
  private Date _dueDate = null;

  /**
   * Free text; nothing here checks it against a fixed set of values.
   */
  private String _priority = null;

  private String _assignedTo = null;

  private Date _statusChangedDate = null;
  
  public void setLastModified(Date lastModified) {
    this._lastModified = lastModified;
  }

  public void setSize(long size) {
    this._size = size;
  }

  public void setMimeType(String mimeType) {
    this._mimeType = mimeType;
  }

  public Date getDueDate() {
    return _dueDate;
  }

  public void setDueDate(Date dueDate) {
    this._dueDate = dueDate;
  }

  public String getPriority() {
    return _priority;
  }

  public void setPriority(String priority) {
    this._priority = priority;
  }

  public String getAssignedTo() {
    return _assignedTo;
  }

  public void setAssignedTo(String assignedTo) {
    this._assignedTo = assignedTo;
  }

  public Date getStatusChangedDate() {
    return _statusChangedDate;
  }

  public void setStatusChangedDate(Date statusChangedDate) {
    this._statusChangedDate = statusChangedDate;
  }
  
  public void setDescription(String description) {
    this._description = description;
  }
  
  public void setURL(String url) {
    this._url = url;
  }
  
  public String getURL() {
    return this._url;
  }
  
  public String getDescription() {
    return this._description;
  }

  public long getSize() {
    return this._size;
  }

  public Date getLastModified() {
    return this._lastModified;
  }

  public String getMimeType() {
    return this._mimeType;
  }
}
