// Stand-in for org.obvavik.diffx.token.impl.CharactersToken from the maker's DiffX library.
package org.obvavik.diffx.token.impl;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A text token: a word, a run of white space, or any merged text.
 */
@NonNullByDefault
public final class CharactersToken implements TextToken {

  private final String characters;

  /**
   * @param characters The text.
   */
  public CharactersToken(String characters) {
    this.characters = characters;
  }

  @Override
  public String getCharacters() {
    return this.characters;
  }

  @Override
  public XMLTokenType getType() {
    return XMLTokenType.TEXT;
  }

  @Override
  public String getName() {
    return "#text";
  }

  @Override
  public String getValue() {
    return this.characters;
  }

  @Override
  public String getNamespaceURI() {
    return "";
  }

  @Override
  public boolean equals(XMLToken token) {
    return token.getType() == XMLTokenType.TEXT && this.characters.equals(token.getValue());
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof XMLToken && equals((XMLToken) o);
  }

  @Override
  public int hashCode() {
    return this.characters.hashCode();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.writeText(this.characters);
  }

  @Override
  public void toXML(XMLStreamWriter xml) throws XMLStreamException {
    xml.writeCharacters(this.characters);
  }

  @Override
  public String toString() {
    return "text(" + this.characters + ")";
  }

}
