// Stand-in for org.obvavik.diffx.load.SAXLoader from the maker's DiffX library.
package org.obvavik.diffx.load;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.token.impl.XMLAttribute;
import org.obvavik.diffx.token.impl.XMLEndElement;
import org.obvavik.diffx.token.impl.XMLStartElement;
import org.obvavik.diffx.xml.Namespace;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads XML as a sequence of tokens: element starts, their attributes (sorted by namespace and name),
 * text split as the configuration says, element ends. Comments and processing instructions are left out.
 */
@NonNullByDefault
public final class SAXLoader {

  private DiffConfig config = DiffConfig.getDefault();

  /**
   * @param config The settings to load with.
   */
  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  /**
   * @param xml The XML content.
   * @return Its tokens.
   * @throws DiffException If the XML cannot be parsed.
   */
  public Sequence load(String xml) throws DiffException {
    return load(new StringReader(xml));
  }

  /**
   * @param xml The XML content.
   * @return Its tokens.
   * @throws DiffException If the XML cannot be read or parsed.
   */
  public Sequence load(Reader xml) throws DiffException {
    Handler handler = new Handler(this.config);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(xml), handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new DiffException("Unable to load XML: " + ex.getMessage(), ex);
    }
    return handler.sequence;
  }

  /**
   * Turns the SAX events into tokens.
   */
  private static final class Handler extends DefaultHandler {

    private final DiffConfig config;

    private final Sequence sequence = new Sequence(NamespaceSet.noNamespace());

    private final StringBuilder text = new StringBuilder();

    Handler(DiffConfig config) {
      this.config = config;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.sequence.getNamespaces().add(new Namespace(uri, prefix));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      flushText();
      this.sequence.add(new XMLStartElement(uri, localName));
      List<XMLAttribute> attributes = new ArrayList<>();
      for (int i = 0; i < atts.getLength(); i++) {
        attributes.add(new XMLAttribute(atts.getURI(i), atts.getLocalName(i), atts.getValue(i)));
      }
      attributes.sort(Comparator.comparing(XMLAttribute::getNamespaceURI).thenComparing(XMLAttribute::getName));
      this.sequence.addAll(attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      flushText();
      this.sequence.add(new XMLEndElement(uri, localName));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    private void flushText() {
      Matcher m = this.config.getTextTokens().matcher(this.text);
      while (m.find()) {
        this.sequence.add(new CharactersToken(m.group()));
      }
      this.text.setLength(0);
    }

  }

}
