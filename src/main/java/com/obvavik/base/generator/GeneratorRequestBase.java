package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of a generator request holding the parameters and
 * the objects associated with the request.
 *
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /**
   * The map of parameters as parsed from the HTTP request.
   */
  private final Map<String, String> parameters = new HashMap<>();

  /**
   * The etag, if found
   */
  private @Nullable String etag = null;

  /**
   * The database connection, if any
   */
  protected @Nullable Database db = null;

  /**
   * The current transaction, if any
   */
  private @Nullable Transaction tr = null;

  /**
   * The current group, if any
   */
  @Nullable Group group = null;

  /**
   * The current member, if any
   */
  private @Nullable Member member = null;

  /**
   * The current URI, if any
   */
  private @Nullable URI uri = null;

  /**
   * The hostname used in the current request
   */
  private @Nullable String hostname = null;

  /**
   * For use by subclasses.
   */
  protected GeneratorRequestBase() {
  }

  // The getters

  /**
   * Automatically provides the etag, when available.
   */
  @Override
  public final @Nullable String getETag() {
    return this.etag;
  }

  /**
   * Returns the database connection, when available.
   */
    @Override
  public final @Nullable Database getDatabase() {
    return this.db;
  }

  @Override
  public final @Nullable Transaction getTransaction() {
    return this.tr;
  }

  /**
   * Automatically provides the group, when available.
   * This is not meant to be set and may be <code>null</code>.
   */
  @Override
  public final @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * Enables to know the hostname used for the request
   */
  @Override
  public final @Nullable String getHostName() {
    return this.hostname;
  }

  /**
   * Automatically provides the member, when available.
   * This is not meant to be set and may be <code>null</code>.
   * @return the current member
   */
  @Override
  public final @Nullable Member getMember() {
    return this.member;
  }

  /**
   * Returns <code>null</code> by default; subclasses may override this method
   * to provide the authenticated member.
   */
  @Override
  public Member getAuthenticatedMember() {
    return null;
  }

  /**
   * Automatically provides the uri, when available.
   */
  @Override
  public final @Nullable URI getURI() {
    return this.uri;
  }

  /**
   * Convenient method to get the parameter.
   *
   * @param parameter the name of the parameter.
   * @return the parameter value if set, null otherwise.
   */
  @Override
  public final @Nullable String getParameter(String parameter) {
    return this.parameters.get(parameter);
  }

  /**
   * Convenient method to get the parameter as a long.
   * If the parameter is not set, or if it is empty, or
   * not a valid long, return the default value provided.
   *
   * @param parameter the name of the parameter.
   * @param def      the default long value to return (if no parameter).
   * @return the parameter if it is non-empty, the default value otherwise.
   */
  @Override
  public final long getParameter(String parameter, long def) {
    String v = this.parameters.get(parameter);
    if (v == null || v.isEmpty()) return def;
    try {
      return Long.parseLong(v);
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /**
   * Convenient method to get the parameter as a string.
   * If the parameter is not set, or if it is empty,
   * return the default value provided.
   *
   * @param parameter the name of the parameter.
   * @param def      the default value to return (if no parameter).
   * @return the parameter if it is non-empty, the default value otherwise.
   */
  @Override
  public final String getParameter(String parameter, String def) {
    String v = this.parameters.get(parameter);
    return v == null || v.isEmpty() ? def : v;
  }

  /**
   * Convenient method to get the parameter as a boolean.
   * If the parameter is not set, or if it is empty,
   * return the default value provided.
   *
   * @param parameter the name of the parameter.
   * @param def      the default boolean value to return (if no parameter).
   * @return if the default is <code>true</code>, <code>false</code> only when the parameter equals
   *         <code>false</code>; if the default is <code>false</code>, <code>true</code> only when the
   *         parameter equals <code>true</code>; the default value if not set or empty.
   */
  @Override
  public final boolean getParameter(String parameter, boolean def) {
    String v = this.parameters.get(parameter);
    if (v == null || v.isEmpty()) return def;

    // case sensitive comparison
    if (def) return !"false".equals(v);
    else     return "true".equals(v);
  }

  /**
   * Convenient method to get the parameter.
   *
   * @param parameter the parameter.
   * @return the value associated with this parameter
   */
  @Override
  public final @Nullable String getParameter(Parameter parameter) {
    return this.parameters.get(parameter.getName());
  }

  /**
   * Convenient method to get the parameter as a long.
   * If the parameter is not set, or if it is empty, or
   * not a valid long, return the default value provided.
   *
   * @param parameter the parameter.
   * @param def      the default long value to return (if no parameter).
   * @return the parameter if it is non-empty, the default value otherwise.
   */
  @Override
  public final long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }

  /**
   * Convenient method to get the parameter as a string.
   * If the parameter is not set, or if it is empty,
   * return the default value provided.
   *
   * @param parameter the parameter.
   * @param def      the default value to return (if no parameter).
   * @return the parameter if it is non-empty, the default value otherwise.
   */
  @Override
  public final String getParameter(Parameter parameter, String def) {
    return getParameter(parameter.getName(), def);
  }

  /**
   * Convenient method to get the parameter as a boolean.
   * If the parameter is not set, or if it is empty,
   * return the default value provided.
   *
   * @param parameter the parameter.
   * @param def      the default boolean value to return (if no parameter).
   * @return the boolean value as computed by {@link #getParameter(String, boolean)}.
   */
  @Override
  public final boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }

  /**
   * Get all the parameters in this request.
   *
   * @return An unmodifiable map of all the parameters and their associated value.
   */
  @Override
  public final Map<String, String> getParameters() {
    return Collections.unmodifiableMap(this.parameters);
  }

  /**
   * Returns a SLF4J logger for the class of the given object.
   *
   * @param o the object to get a logger for.
   * @return the matching logger.
   */
  @Override
  public final Logger getLogger(Object o) {
    return LoggerFactory.getLogger(o == null ? Generator.class : o.getClass());
  }

  // Meant to be used internally

  /**
   * Add parameters to the internal map.
   *
   * @param p The parameters to add
   */
  public final void putParameters(Map<String, String> p) {
    this.parameters.putAll(p);
  }

  /**
   * Set the database connection for this request.
   *
   * @param db The database to set
   */
  public final void setDatabase(Database db) {
    this.db = db;
  }

  /**
   * Set the transaction for this request.
   *
   * @param tr The transaction to set
   */
  public final void setTransaction(Transaction tr) {
    this.tr = tr;
  }

  /**
   * Set the etag sent by the client.
   *
   * @param etag The etag sent by the client
   */
  public final void setEtag(String etag) {
    this.etag = etag;
  }

  /**
   * Set the hostname provided by the client.
   * @param hostname the name of the host
   */
  public final void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Set the URI.
   * @param uri the URI to load
   */
  public final void setURI(URI uri) {
    this.uri = uri;
  }

  /**
   * Set the member.
   *
   * @param member The member associated to the request
   */
  public final void setMember(Member member) {
    this.member = member;
  }

  /**
   * Set a specific group.
   * @param group the group to use
   */
  public final void setGroup(Group group) {
    this.group = group;
  }
}
