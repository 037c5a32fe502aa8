// Part of the stand-in for the maker's DiffX library: what the start and end element tokens share.
package org.obvavik.diffx.token.impl;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * A token starting or ending an element, equal to another of the same type, namespace and name.
 */
@NonNullByDefault
abstract class ElementToken implements XMLToken {

  private final XMLTokenType type;

  final String uri;

  final String name;

  ElementToken(XMLTokenType type, String uri, String name) {
    this.type = type;
    this.uri = uri;
    this.name = name;
  }

  @Override
  public XMLTokenType getType() {
    return this.type;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getValue() {
    return "";
  }

  @Override
  public String getNamespaceURI() {
    return this.uri;
  }

  @Override
  public boolean equals(XMLToken token) {
    return token.getType() == this.type && this.name.equals(token.getName())
        && this.uri.equals(token.getNamespaceURI());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof XMLToken && equals((XMLToken) o);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.type, this.uri, this.name);
  }

}
