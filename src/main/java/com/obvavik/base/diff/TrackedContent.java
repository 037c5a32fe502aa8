package com.obvavik.base.diff;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents content to be tracked.
 *
 */
public class TrackedContent<T> {

  /**
   * The content.
   */
  private final String content;

  /**
   * The object to indicate the source of the change.
   */
  private final @Nullable T origin;

  /**
   * @param content The updated content.
   * @param origin The origin of this content (previous) , ~null~ if unknown.
   */
  public TrackedContent(String content, @Nullable T origin) {
    this.content = content;
    this.origin = origin;
  }

  public String getContent() {
    return this.content;
  }

  public @Nullable T getOrigin() {
    return this.origin;
  }

}
