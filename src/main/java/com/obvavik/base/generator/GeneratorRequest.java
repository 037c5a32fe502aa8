package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * The input from a HTTP request for a {@link Generator}.
 *
 * <p>This class holds the parameters that are provided to the application (through the servlet).</p>
 *
 */
public interface GeneratorRequest {

  /**
   * Returns the value for the specified parameter name or <code>null</code>
   * if not specified.
   *
   * @param name the parameter name.
   *
   * @return the parameter value or <code>null</code>.
   */
  @Nullable String getParameter(String name);

  /**
   * Returns the value for the parameter name specified or the default value
   * if not specified.
   *
   * <p>If the parameter is present but empty, returns the default.</p>
   *
   * @param name the parameter name.
   * @param def the default value.
   *
   * @return the parameter value or default value.
   */
  String getParameter(String name, String def);

  /**
   * Returns the value for the parameter name specified or the default value
   * if not specified.
   *
   * <p>If the parameter is present but empty, returns the default.</p>
   *
   * @param name the parameter name.
   * @param def the default value.
   *
   * @return the parameter value or default value.
   */
  long getParameter(String name, long def);

  /**
   * Returns the value for the parameter name specified or the default value
   * if not specified.
   *
   * <p>If the parameter is present but empty, returns the default.</p>
   *
   * @param name the parameter name.
   * @param def the default value.
   *
   * @return the parameter value or default value.
   */
  boolean getParameter(String name, boolean def);

  /**
   * Returns the value for the specified parameter or <code>null</code>
   * if not specified.
   *
   * @param parameter the parameter to retrieve.
   *
   * @return the parameter value or null
   */
  @Nullable String getParameter(Parameter parameter);

  /**
   * Returns the value for the parameter name specified or the default value
   * if not specified.
   *
   * <p>If the parameter is present but empty, returns the default.</p>
   *
   * @param parameter the parameter to retrieve.
   * @param def the default value.
   *
   * @return the parameter value or default value.
   */
  String getParameter(Parameter parameter, String def);

  /**
   * Returns the value for the parameter name specified or the default value
   * if not specified.
   *
   * <p>If the parameter is present but empty, returns the default.</p>
   *
   * @param parameter the parameter to retrieve.
   * @param def the default value.
   *
   * @return the parameter value or default value.
   */
  long getParameter(Parameter parameter, long def);

  /**
   * Returns the value for the parameter name specified or the default value
   * if not specified.
   *
   * <p>If the parameter is present but empty, returns the default.</p>
   *
   * @param parameter the parameter to retrieve.
   * @param def the default value.
   *
   * @return the parameter value or default value.
   */
  boolean getParameter(Parameter parameter, boolean def);

  /**
   * Returns a map of parameters names and values.
   *
   * @return a map of parameters with their respective values
   */
  Map<String, String> getParameters();

  /**
   * Returns the current database connection to use for the request.
   *
   * @return the current database connection or null if not connected.
   */
  Database getDatabase();

  /**
   * Returns the current active transaction.
   *
   * @return the current active transaction.
   */
  Transaction getTransaction();

  /**
   * Returns the current active group, possibly <code>null</code> if none can be found.
   *
   * @return the current active group.
   */
  @Nullable Group getGroup();

  /**
   * Returns the currently authenticated member if any, possibly <code>null</code> if none.
   *
   * @return the authenticated member or <code>null</code> if none
   */
  @Nullable Member getAuthenticatedMember();

  /**
   * Returns the current member, possibly <code>null</code> if none.
   *
   * @return the current active member
   */
  @Nullable Member getMember();

  /**
   * Returns the current active URI.
   *
   * @return the current active URI.
   */
  @Nullable URI getURI();

  /**
   * Returns the hostname as used in the page that triggered this request.
   *
   * @return The hostname used in the original request or <code>null</code> if unknown
   */
  String getHostName();

  /**
   * Returns the eTag from a conditional GET, this will enable the generator to
   * check whether the content has been modified or not.
   *
   * @return The etag to validate the content.
   */
  @Nullable String getETag();

  /**
   * Get a logger appropriate to the generator class.
   *
   * @param c   the class of the generator requesting a logging object.
   *            If <code>null</code> the class <code>Generator</code>
   *            will be used.
   *
   * @return the matching logger
   */
  Logger getLogger(Object c);

  /**
   * Returns the http servlet request.
   *
   * @return the http servlet request
   */
  HttpServletRequest getHttpServletRequest();

  /**
   * Read the content (after it has been checked for multipart) within the request.
   *
   * @return the content as a string
   *
   * @throws IOException If a generic error occurs reading the input stream.
   */
  String getContent() throws IOException;

  /**
   * Returns the header specified.
   *
   * @param header name of the header, e.g. 'Content-Type'
   * @return The requested header or <code>null</code> if none.
   */
  @Nullable String getHeader(String header);

  /**
   * Read the data within the request.
   *
   * @return the content as an array of byte
   *
   * @throws IOException If a generic error occurs reading the input stream.
   */
  byte[] getData() throws IOException;

  /**
   * Indicates the requested output type.
   *
   * @return the requested output type
   */
  OutputType getOutputType();

}
