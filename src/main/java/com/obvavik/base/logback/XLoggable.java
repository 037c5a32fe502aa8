package com.obvavik.base.logback;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

public interface XLoggable {

enum TYPE {
    START,
    END
  }

  /**
   * Appends the internal XML representation of this object to the specified {@link Appendable}.
   *
   * @param sb The XML {@link Appendable} when this XML Fragment will be added.
   *
   * @throws IOException Should there be any IO error.
   */
  void toXMLLog(Appendable sb) throws IOException;

  /**
   * The ticket ID for this event.
   *
   * @return the ticket ID
   */
  String getTicket();

  /**
   * @return the group ID
   */
  @Nullable Long getGroupID();

  /**
   * @return the group
   */
  @Nullable String getGroup();

  /**
   * @return the user
   */
  @Nullable String getUser();

  /**
   * @return the title or null if none exists
   */
  @Nullable String getTitle();

  /**
   * @return the TYPE
   */
  @Nullable TYPE getType();

}
