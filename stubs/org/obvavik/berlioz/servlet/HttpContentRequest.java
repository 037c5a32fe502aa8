// Stand-in for the maker's web framework org.obvavik.berlioz: only the members this project calls.
package org.obvavik.berlioz.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;

/**
 * The content request Berlioz hands to generators when it serves an HTTP request.
 */
@NonNullByDefault
public final class HttpContentRequest implements ContentRequest {

  private final HttpServletRequest req;

  private @Nullable ContentStatus status;

  /**
   * @param req The HTTP request being served.
   * @param res The HTTP response.
   */
  public HttpContentRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
  }

  /** @return the HTTP request being served. */
  public HttpServletRequest getHttpRequest() {
    return this.req;
  }

  @Override
  public void setStatus(ContentStatus status) {
    this.status = status;
  }

  /** @return the status the generator set, or null if it set none. */
  public @Nullable ContentStatus getStatus() {
    return this.status;
  }

  @Override
  public void setAttribute(String name, Object value) {
    this.req.setAttribute(name, value);
  }

}
