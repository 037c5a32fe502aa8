/*
 * Wraps an XMLToken together with an optional origin and delegates every XMLToken method to the
 * wrapped token. It can therefore stand in for that token in a sequence, while formatters read the
 * origin to decide on markup.
 */
package com.obvavik.base.diff;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Associates an XML token with the token's origin.
 *
 */
public class TrackedToken<T> implements XMLToken {

  private final XMLToken token;
  /**
   * Null when the token has no origin, and formatters then write the token without change markup.
   */
  private final @Nullable T origin;

  public TrackedToken(XMLToken token, @Nullable T origin) {
    this.token = token;
    this.origin = origin;
  }

  public @Nullable T getOrigin() {
    return this.origin;
  }

  public XMLToken getToken() {
    return this.token;
  }

  /**
   * Equality and hashCode use only the wrapped token, so two tracked tokens with equal tokens but
   * different origins are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final TrackedToken<?> that = (TrackedToken<?>) o;
    return this.token.equals(that.token);
  }

  @Override
  public int hashCode() {
    return this.token.hashCode();
  }

  @Override
  public boolean equals(XMLToken token) {
    return this.token.equals(token);
  }

  @Override
  public String getName() {
    return this.token.getName();
  }

  @Override
  public String getValue() {
    return this.token.getValue();
  }

  @Override
  public String getNamespaceURI() {
    return this.token.getNamespaceURI();
  }

  @Override
  public XMLTokenType getType() {
    return this.token.getType();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    this.token.toXML(xml);
  }

  @Override
  public void toXML(XMLStreamWriter xml) throws XMLStreamException {
    this.token.toXML(xml);
  }

  @Override
  public String toString() {
    // Renders as {origin:token}, with null printed for a missing origin.
    return "{" + this.origin + ":" + this.token + "}";
  }

}
