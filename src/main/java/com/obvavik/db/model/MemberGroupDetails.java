package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.Entity;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The details a member gives in a group's details form: fields 1 to 15.
 */
@NonNullByDefault
public class MemberGroupDetails extends Entity<MemberGroupDetails> {

  /** The number of fields. */
  private static final int FIELDS = 15;

  /**
   * @param db the database
   * @return new, unstored details
   */
  public static MemberGroupDetails create(Database db) {
    return new MemberGroupDetails();
  }

  /**
   * @param position the field, 1 to 15
   * @return its value, or null
   */
  public @Nullable String getField(int position) {
    return get(key(position));
  }

  /**
   * @param position the field, 1 to 15
   * @param value its value
   */
  public void setField(int position, @Nullable String value) {
    put(key(position), value);
  }

  private static String key(int position) {
    if (position < 1 || position > FIELDS) throw new IllegalArgumentException("No details field " + position);
    return "field" + position;
  }
}
