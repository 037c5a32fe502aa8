package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;
import com.obvavik.base.util.Medias;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * An implementation of URI fetcher for a URI located in ObvaVik Web applications.
 *
 * @see GroupURIRule
 * @see URIRule
 */
public final class InternalURIFetcher implements URIFetcher {

  private final HttpServletRequest req;

  private final String uriString;

  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  protected String statusMessage = null;

  private File uriFile = null;

  private String uriContent = null;

  private String contentType = null;

  private long lastModified = -1L;

  private InputStream uriIS = null;

  /** Create a new internal uri fetcher for the specified uri. */
  public InternalURIFetcher(URI uri, HttpServletRequest req) throws URIException {
    this.uriString = URIRule.getURIString(uri);
    this.req = req;

    if (URIRule.isPSML(uri)) {
      XLink xl = uri.getXLink();
      if (xl != null && xl.getContents().hasNext()) {
        uriContent = ((Content) xl.getContents().next()).getData();
      }
    }

    if (uriContent == null) {
      try {
        URL url = new URL(uriString);
        String real_path = URIRule.getRealPath(Settings.getContextPath(), url.getFile());

        // If the file doesn't exist we cannot load it
        uriFile = new File(real_path);
        if (!uriFile.exists() && !uri.isFolder()) {
          this.status = URIFetcherStatus.NOT_FOUND;
          statusMessage = "The path " + url.getFile() + " could not be found on this web server";
          return;
        }

      } catch (IOException ex) {
        throw new URIException("Unable to retrieve URI", ex);
      }
    }

    if (uri.isFolder() || (uriFile != null && uriFile.isDirectory())) {
      contentType = "folder";

    } else {
      int i = this.uriString.lastIndexOf('/');
      if (i == -1)
        throw new IllegalStateException("URL is invalid:" + this.uriString);

      String filename = this.uriString.substring(i + 1);
      String ext = "";

      i = filename.lastIndexOf('.');
      if (i != -1)
        ext = filename.substring(i + 1).toLowerCase();

      contentType = Medias.getMediaType(ext);
    }

    if (uriFile != null || uri.getDateCreated() != null)
      lastModified = uriFile != null ? uriFile.lastModified() : uri.getDateCreated().getTime();

    this.status = URIFetcherStatus.SUCCESS;
  }

  /** Close and release any resources in use. */
  @Override
  public void close() throws IOException {
    if (uriIS != null)
      uriIS.close();
  }

  /** True if access to this URI is cached in the current session. */
  @Override
  public boolean getCachedAccess() {
    return req != null && GroupURIRule.getCachedAccess(req.getSession(false), uriString);
  }

  /** The content of the URI, never null. */
  @Override
  public InputStream getContent() throws IOException {
    if (uriIS != null)
      return uriIS;

    if (uriContent != null)
      uriIS = new ByteArrayInputStream(uriContent.getBytes(StandardCharsets.UTF_8));
    else if ("folder".equals(contentType) || uriFile.isDirectory())
      uriIS = new ByteArrayInputStream(new byte[] {});
    else
      uriIS = new FileInputStream(uriFile);

    return uriIS;
  }

  /** The file corresponding to this URI, might be null. */
  @Override
  public File getFile() {
    return uriFile;
  }

  /** The length of content of the URI corresponding. */
  @Override
  public long getContentLength() {
    return uriContent != null ? uriContent.getBytes(StandardCharsets.UTF_8).length : uriFile.length();
  }

  /** The mime content type of the URI corresponding. */
  @Override
  public String getContentType() {
    return contentType;
  }

  /** The last modified value of the URI corresponding. */
  @Override
  public long getLastModified() {
    return lastModified;
  }

  /** The status of the fetch. */
  @Override
  public URIFetcherStatus getStatus() {
    return status;
  }

  /** The error message of the fetch. */
  @Override
  public String getStatusMessage() {
    return statusMessage;
  }

  /** The URI String of the URI corresponding. */
  @Override
  public String getURIString() {
    return uriString;
  }

}
