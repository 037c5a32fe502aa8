package com.obvavik.base.rule;

import com.obvavik.db.model.XLink;

/**
 * The class representing a single XLinkChange - typically comment on a given XLink. Not thread safe.
 *
 */
public final class XLinkChange {

  /** XLink subject */
  private final XLink xl;

  /** Type of action - added, deleted, modified etc */
  private final String type;

  /** Flag whether to notify watchers */
  private final Notify notify;

  /**
   * Create a new XLinkChange
   *
   * @param xlink the xlink
   * @param change the change type
   * @param notify whether to notify watchers or not
   */
  public XLinkChange(XLink xlink, String change, Notify notify) {
    this.xl = xlink;
    this.type = change;
    this.notify = notify;
  }

  /**
   * The XLink contained within this change. That is the XLink that has been modified.
   *
   * @return the XLink
   */
  public XLink getXLink() {
    return this.xl;
  }

  /**
   * The type of change.
   *
   * @return the type of change this contains
   */
  public String getType() {
    return this.type;
  }

  /**
   * The type of notification to send.
   *
   * @return whether to notify
   *
   */
  public Notify getNotify() {
    return this.notify;
  }

}
