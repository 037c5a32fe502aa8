package com.obvavik.base.web;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.PrintException;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities to answer an HTTP request.
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  private WebRequest() {}

  /**
   * Sends an error: the status and an <code>error</code> object with the error ID and message, in the
   * format the client asked for (see {@link WebUtilities#toOutputType(HttpServletRequest)}).
   *
   * @param req     the client request
   * @param res     the server response
   * @param status  the HTTP status code
   * @param id      the error ID
   * @param message the error message
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, String message) {
    if (res.isCommitted()) {
      LOGGER.warn("Unable to send error {} ({}), response already committed", status, message);
      return;
    }
    res.resetBuffer();
    res.setStatus(status);
    try (UniversalPrinter out = WebUtilities.getUniversalPrinter(req, res)) {
      out.startObject("error");
      out.field("id", GeneratorErrors.format(id.id()));
      out.field("message", message, FieldOption.XML_ELEMENT);
      out.endObject();
    } catch (IOException | PrintException ex) {
      LOGGER.warn("Unable to send error {} ({})", status, message, ex);
    }
  }

}
