package com.obvavik.base.util;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A reader that wraps the content of another reader between a prefix and a suffix.
 *
 * <p>Used to read files of XML fragments (one event per line) as a single XML document.
 */
@NonNullByDefault
public final class WrappingReader extends Reader {

  private final Reader in;

  private final String prefix;

  private final String suffix;

  /** Position in the prefix, then in the suffix once the wrapped reader is exhausted. */
  private int position = 0;

  private boolean inSuffix = false;

  /**
   * @param in     the reader to wrap
   * @param prefix the text read before the content
   * @param suffix the text read after the content
   */
  public WrappingReader(Reader in, String prefix, String suffix) {
    this.in = in;
    this.prefix = prefix;
    this.suffix = suffix;
  }

  @Override
  public int read(char[] buf, int off, int len) throws IOException {
    if (len == 0) return 0;
    if (!this.inSuffix && this.position < this.prefix.length()) return copy(this.prefix, buf, off, len);
    if (!this.inSuffix) {
      int read = this.in.read(buf, off, len);
      if (read != -1) return read;
      this.inSuffix = true;
      this.position = 0;
    }
    return this.position < this.suffix.length() ? copy(this.suffix, buf, off, len) : -1;
  }

  @Override
  public void close() throws IOException {
    this.in.close();
  }

  private int copy(String text, char[] buf, int off, int len) {
    int count = Math.min(len, text.length() - this.position);
    text.getChars(this.position, this.position + count, buf, off);
    this.position += count;
    return count;
  }

}
