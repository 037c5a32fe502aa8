package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The response of the generator.
 *
 * <p>This class holds the response of the server, it is expected to be filled-in.</p>
 *
 */
public interface GeneratorResponse {

  /**
   * Returns the etag to use for the response.
   *
   * @return an etag to set in the HTTP headers of the response or <code>null</code> if none.
   */
  String getETag();

  /**
   * Returns the status that will be used in the response.
   *
   * @return the status. Never <code>null</code>.
   */
  GeneratorStatus getStatus();

  /**
   * Returns the message that will be used in the response.
   *
   * @return the message or <code>null</code> if no error was set.
   */
  String getMessage();

  /**
   * Returns the error ID if this was an error.
   *
   * @return the error ID or <code>null</code> if the error wasn't explicitly specified.
   */
  ErrorID getErrorID();

  /**
   * Sets the etag to use for the response
   *
   * @param etag the etag in the response headers. Can be <code>null</code>.
   */
  void setETag(String etag);

  /**
   * Sets the status to use for the response
   *
   * @param status the status. Cannot be <code>null</code>.
   */
  void setStatus(GeneratorStatus status);

  /**
   * Sets the error message to return.
   *
   * @param status the status. Cannot be <code>null</code>.
   * @param error  the error to return.
   */
  void setError(GeneratorStatus status, ErrorID error);

  /**
   * Sets the error message to return.
   *
   * @param status the status. Cannot be <code>null</code>.
   * @param error  the error ID to return.
   * @param message the message to return in the response or <code>null</code> to use the message
   *                specified in the error ID.
   */
  void setError(GeneratorStatus status, ErrorID error, String message);

  /**
   * Sets the error message to return.
   *
   * <p>This is a conveniency method that uses {@link FrameworkErrorID#UNSPECIFIED} as the error ID.</p>
   *
   * @param status the status. Cannot be <code>null</code>.
   * @param message the message to return in the response.
   */
  void setError(GeneratorStatus status, String message);

  /**
   * Returns the print writer.
   *
   * @return the Writer.
   */
  @Deprecated
  PrintWriter getPrinter();

  /**
   * Return the XML writer used to write content.
   *
   * @return The XML writer
   */
  XMLWriter getXMLWriter();

  /**
   * Returns the universal printer.
   *
   * @return the universal printer.
   *
   * @throws IOException If the printer cannot be created.
   */
  UniversalPrinter getUniversalWriter() throws IOException;

}
