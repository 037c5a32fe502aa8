/*
 * Notification modes parsed by exact lowercase name: "silent" gives SILENT, while "Silent" or null
 * give UNKNOWN.
 */
package com.obvavik.base.rule;

public enum Notify {
  SILENT,
  MINIMAL,
  NORMAL,
  ANNOUNCE,
  UNKNOWN;

  public static Notify fromString(String value) {
    for (Notify n : Notify.values()) {
      if (n.name().toLowerCase().equals(value)) return n;
    }
    return UNKNOWN;
  }

  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
