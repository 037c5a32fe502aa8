/*
 * Contract for reading a resource fetched from a URI as a stream or an optional local file, with
 * its length, type, modification time and status; close releases it, so it works with
 * try-with-resources.
 */
package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.Nullable;

public interface URIFetcher extends AutoCloseable {

  @Override
  void close() throws IOException;

  boolean getCachedAccess();

  InputStream getContent() throws IOException;

  @Nullable File getFile();

  long getContentLength();

  String getContentType();

  long getLastModified();

  URIFetcherStatus getStatus();

  String getStatusMessage();

  @Nullable String getURIString();

}
