package com.obvavik.base.changes;

/**
 * Represents a batch of events that occur at the same time.
 * 
 *
 */
public class ChangesBatch {
  private final String name;
  public ChangesBatch(String name) {
    this.name = name;
  }
  
  public String getBatchName() {
    return name;
  }
}
