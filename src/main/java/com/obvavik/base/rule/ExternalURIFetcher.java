package com.obvavik.base.rule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Fetcher for external URIs, returning an Internet shortcut to the URI.
 */
public final class ExternalURIFetcher implements URIFetcher {

  /**
   * The current HTTP request
   */
  private final @Nullable HttpServletRequest req;

  /**
   * The URI to fetch
   */
  private final String uriString;

  /**
   * Status
   */
  protected URIFetcherStatus status = URIFetcherStatus.SUCCESS;

  /**
   * Status message
   */
  protected @Nullable String statusMessage = null;

  /**
   * InputStream of the shortcut content
   */
  private @Nullable InputStream uriIS = null;

  /**
   * Constructor.
   *
   * @param uristring The URI string representation
   * @param req       The current HTTP request
   */
  public ExternalURIFetcher(final String uristring, final @Nullable HttpServletRequest req) {
    uriString = uristring;
    this.req = req;
  }

  @Override
  public void close() throws IOException {
    if (uriIS != null) {
      uriIS.close();
    }
  }

  @Override
  public boolean getCachedAccess() {
    return req != null && GroupURIRule.getCachedAccess(req.getSession(false), uriString);
  }

  @Override
  public InputStream getContent() {
    if (uriIS == null) {
      final String shortcut = "[InternetShortcut]\nURL=" + uriString;
      uriIS = new ByteArrayInputStream(shortcut.getBytes(StandardCharsets.UTF_8));
    }
    return uriIS;
  }

  @Override
  public @Nullable File getFile() {
    return null;
  }

  @Override
  public long getContentLength() {
    // 23 is the length of the shortcut header before the URI
    return uriString.getBytes(StandardCharsets.UTF_8).length + 23L;
  }

  @Override
  public String getContentType() {
    return "text/url";
  }

  @Override
  public long getLastModified() {
    return 0L;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return status;
  }

  @Override
  public @Nullable String getStatusMessage() {
    return statusMessage;
  }

  @Override
  public String getURIString() {
    return uriString;
  }
}
