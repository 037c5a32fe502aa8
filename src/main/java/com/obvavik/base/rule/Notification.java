/*
 * Defines notification frequencies, each with a display name and an optional one-character flag.
 * forType matches the name without regard to case; forFlags returns the first constant, in
 * declaration order, whose flag appears anywhere in the string.
 */
package com.obvavik.base.rule;

import org.eclipse.jdt.annotation.Nullable;

public enum Notification {

  /**
   * IMMEDIATE has no flag, so forFlags returns it only as the default for null or unmatched flags.
   */
  IMMEDIATE("Immediate", null),

  DAILY("Daily", 'i'),

  WEEKLY("Weekly", 'w'),

  ESSENTIAL("Essential", 'l'),

  NONE("None", 'n');

  private final String type;

  private final @Nullable Character flag;

  Notification(String type, @Nullable Character flag) {
    this.type = type;
    this.flag = flag;
  }

  public String type() {
    return this.type;
  }

  public @Nullable Character flag() {
    return this.flag;
  }

  public static @Nullable Notification forType(@Nullable String type) {
    for (Notification n : values()) {
      // equalsIgnoreCase is false for null, so a null type returns null.
      if (n.type().equalsIgnoreCase(type))
        return n;
    }
    return null;
  }

  public static Notification forFlags(@Nullable String flags) {
    if (flags == null)
      return IMMEDIATE;
    for (Notification n : values()) {
      // Scanning follows declaration order, so "wn" gives WEEKLY because WEEKLY comes before NONE.
      if (n.flag() != null && flags.indexOf(n.flag()) != -1)
        return n;
    }
    return IMMEDIATE;
  }

  @Override
  public String toString() {
    return name().toLowerCase();
  }

}
