/*
 * Wraps the servlet request that Berlioz serves as a generator request, passing header and request
 * lookups straight to it. The body is read on the first call to getData or getContent and kept, so
 * later calls return the same bytes. getContent decodes them with the request's declared encoding,
 * or UTF-8 when it declares none.
 */
package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.serial.OutputType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The generator request made by {@link DefaultBerliozAdaptor} over the HTTP request Berlioz serves.
 */
@NonNullByDefault
public final class BerliozGeneratorRequest extends GeneratorRequestBase {

  private final HttpServletRequest req;

  /**
   * Null until the body is first read, then the cached body, because getData closes the request's
   * input stream after reading it.
   */
  private byte @Nullable [] data;

  /**
   * @param req the HTTP request being served
   */
  public BerliozGeneratorRequest(HttpServletRequest req) {
    this.req = req;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return this.req;
  }

  @Override
  public String getContent() throws IOException {
    String encoding = this.req.getCharacterEncoding();
    // Charset.forName throws when the declared encoding name is unsupported.
    return new String(getData(), encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
  }

  @Override
  public @Nullable String getHeader(String header) {
    return this.req.getHeader(header);
  }

  @Override
  public byte[] getData() throws IOException {
    byte[] body = this.data;
    if (body == null) {
      try (InputStream in = this.req.getInputStream()) {
        // An empty body gives an empty, non-null array, so it is cached like any other and not
        // read again.
        body = in.readAllBytes();
      }
      this.data = body;
    }
    return body;
  }

  /**
   * @return XML: Berlioz generators write XML content
   */
  @Override
  public OutputType getOutputType() {
    return OutputType.XML;
  }

}
