/*
 * Lists the response_type values; toString returns each constant's wire string.
 */
package com.obvavik.base.oauth.core;

public enum ResponseType {
  code("code"),
  token("token");

  private final String _name;

  private ResponseType(String name) {
    this._name = name;
  }

  @Override
  public String toString() {
    return this._name;
  }
}
