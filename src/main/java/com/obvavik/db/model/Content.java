package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A content of an XLink: text data or binary data with its media type.
 */
@NonNullByDefault
public class Content extends Entity<Content> {

  /**
   * @param db the database
   * @return a new, unstored content
   */
  public static Content create(Database db) {
    return new Content();
  }

  /** @return the media type. */
  public @Nullable String getType() { return get("type"); }
  /** @param type the media type */
  public void setType(@Nullable String type) { put("type", type); }
  /** @return the text data. */
  public @Nullable String getData() { return get("data"); }
  /** @param data the text data */
  public void setData(@Nullable String data) { put("data", data); }
  /** @return the binary data. */
  public byte @Nullable [] getBinaryData() { return get("binaryData"); }
  /** @param data the binary data */
  public void setBinaryData(byte @Nullable [] data) { put("binaryData", data); }
}
