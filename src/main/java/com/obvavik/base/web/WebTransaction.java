package com.obvavik.base.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A named bag of values kept in the HTTP session, e.g. <code>Login</code> for the cached group URIs.
 */
public final class WebTransaction {

  /** Prefix of the session attribute holding a bag. */
  private static final String ATTRIBUTE_PREFIX = "web-transaction-";

  private final Map<String, Object> values;

  /**
   * Opens the bag of the given name, creating it in the session if needed.
   *
   * @param session the HTTP session holding the bag
   * @param name    the name of the bag
   * @param reset   <code>true</code> to start with an empty bag, dropping the values it held
   */
  @SuppressWarnings("unchecked")
  public WebTransaction(HttpSession session, String name, boolean reset) {
    synchronized (session) {
      Object bag = reset ? null : session.getAttribute(ATTRIBUTE_PREFIX + name);
      if (bag instanceof Map) {
        this.values = (Map<String, Object>) bag;
      } else {
        this.values = new HashMap<>();
        session.setAttribute(ATTRIBUTE_PREFIX + name, this.values);
      }
    }
  }

  /**
   * @param key the key of the value
   * @return the value, or <code>null</code> if there is none
   */
  public @Nullable Object get(String key) {
    synchronized (this.values) {
      return this.values.get(key);
    }
  }

  /**
   * Adds a value to the bag, replacing any value under the same key.
   *
   * @param key   the key of the value
   * @param value the value
   */
  public void add(String key, Object value) {
    synchronized (this.values) {
      this.values.put(key, value);
    }
  }

}
