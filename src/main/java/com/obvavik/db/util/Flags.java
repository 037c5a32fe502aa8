package com.obvavik.db.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Adds and removes one-letter flags in a flag string, such as the flags of a group.
 */
@NonNullByDefault
public final class Flags {

  private Flags() {}

  /**
   * Adds a flag, unless it is already there.
   *
   * @param flags The current flags (may be <code>null</code>)
   * @param flag  The flag to add
   * @return the flags with the flag
   */
  public static String add(@Nullable String flags, char flag) {
    String current = flags == null ? "" : flags;
    return current.indexOf(flag) == -1 ? current + flag : current;
  }

  /**
   * Removes every occurrence of a flag.
   *
   * @param flags The current flags (may be <code>null</code>)
   * @param flag  The flag to remove
   * @return the flags without the flag
   */
  public static String remove(@Nullable String flags, char flag) {
    return flags == null ? "" : flags.replace(String.valueOf(flag), "");
  }

}
