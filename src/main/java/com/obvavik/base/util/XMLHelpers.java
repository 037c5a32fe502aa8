package com.obvavik.base.util;

import com.obvavik.base.FoundationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML parsing and validation helpers.
 *
 * <p>Parsers are namespace-aware and safe: no external entity or DTD is loaded.
 */
@NonNullByDefault
public final class XMLHelpers {

  private static final Logger LOGGER = LoggerFactory.getLogger(XMLHelpers.class);

  private XMLHelpers() {
  }

  /**
   * @return a namespace-aware, non-validating factory that loads no external entity or DTD
   */
  public static SAXParserFactory safeSAXParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(false);
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException ex) {
      LOGGER.warn("Unable to secure the SAX parser factory", ex);
    }
    return factory;
  }

  /**
   * @return a reader from {@link #safeSAXParserFactory()}
   *
   * @throws SAXException if the reader cannot be created
   */
  public static XMLReader safeXMLReader() throws SAXException {
    try {
      return safeSAXParserFactory().newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      throw new SAXException("Unable to create an XML reader", ex);
    }
  }

  /**
   * Parses XML with a safe parser; the exception keeps the message of the parser or handler.
   *
   * @param in      the XML to parse
   * @param handler receives the SAX events and errors
   *
   * @throws FoundationException if the XML cannot be read or parsed
   */
  public static void parse(InputStream in, DefaultHandler handler) throws FoundationException {
    try {
      safeSAXParserFactory().newSAXParser().parse(in, handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new FoundationException(String.valueOf(ex.getMessage()), ex);
    }
  }

  /**
   * Parses XML with a safe parser, collecting the parse errors instead of throwing them.
   *
   * @param in       the XML to parse
   * @param handler  receives the SAX events
   * @param errors   where the error messages are added
   * @param systemId the system ID of the XML, named in the error messages (may be <code>null</code>)
   *
   * @throws FoundationException if the XML cannot be read
   */
  public static void parse(InputStream in, DefaultHandler handler, List<String> errors, @Nullable String systemId)
      throws FoundationException {
    try {
      XMLReader reader = safeXMLReader();
      reader.setContentHandler(handler);
      reader.setDTDHandler(handler);
      reader.setEntityResolver(handler);
      reader.setErrorHandler(new Collector(errors));
      InputSource source = new InputSource(in);
      source.setSystemId(systemId);
      reader.parse(source);
    } catch (SAXException ex) {
      // parse errors are already collected, other errors come from the handler
      if (errors.isEmpty() || !(ex instanceof SAXParseException)) errors.add(String.valueOf(ex.getMessage()));
    } catch (IOException ex) {
      throw new FoundationException("Unable to read XML: " + ex.getMessage(), ex);
    }
  }

  /**
   * @param xml the XML to check
   *
   * @return the well-formedness errors, empty if there is none
   *
   * @throws IOException  if the XML cannot be read
   * @throws SAXException if the parser cannot be created
   */
  public static List<String> validateWellFormednessReturnErrors(String xml) throws IOException, SAXException {
    List<String> errors = new ArrayList<>();
    XMLReader reader = safeXMLReader();
    reader.setErrorHandler(new Collector(errors));
    try {
      reader.parse(new InputSource(new StringReader(xml)));
    } catch (SAXParseException ex) {
      // already collected
    }
    return errors;
  }

  /**
   * Validates XML against a W3C XML schema.
   *
   * @param xml      the XML to validate
   * @param schemaId the system ID of the schema, <code>ps://</code> IDs are loaded from the classpath
   * @param resolver resolves the schema ID, <code>null</code> for a {@link ValidationEntityResolver}
   *
   * @return the validation errors, empty if there is none
   *
   * @throws SAXException if the schema cannot be found or loaded
   * @throws IOException  if the XML cannot be read
   */
  public static @Nullable List<String> validateXmlFileWithSchemaReturnErrors(InputStream xml, String schemaId,
      @Nullable EntityResolver resolver) throws SAXException, IOException {
    InputSource source = (resolver != null ? resolver : new ValidationEntityResolver()).resolveEntity(null, schemaId);
    if (source == null || source.getByteStream() == null) throw new SAXException("Schema not found: " + schemaId);
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    Validator validator = factory.newSchema(new StreamSource(source.getByteStream(), schemaId)).newValidator();
    List<String> errors = new ArrayList<>();
    validator.setErrorHandler(new Collector(errors));
    try {
      validator.validate(new StreamSource(xml));
    } catch (SAXParseException ex) {
      // already collected
    }
    return errors;
  }

  /**
   * @param xml an XML fragment, such as the content of a heading
   *
   * @return the text of the fragment, without markup and with entities resolved
   */
  public static String xmlToText(String xml) {
    StringBuilder text = new StringBuilder();
    try {
      XMLReader reader = safeXMLReader();
      DefaultHandler handler = new DefaultHandler() {
        @Override
        public void characters(char[] ch, int start, int length) {
          text.append(ch, start, length);
        }
      };
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);
      reader.parse(new InputSource(new StringReader("<text>" + xml + "</text>")));
      return text.toString();
    } catch (SAXException | IOException ex) {
      LOGGER.debug("Unable to parse XML fragment, removing markup only", ex);
      return xml.replaceAll("<[^>]*>", "");
    }
  }

  /**
   * Collects errors as messages with their position; warnings are only logged.
   */
  private static final class Collector implements ErrorHandler {

    private final List<String> errors;

    Collector(List<String> errors) {
      this.errors = errors;
    }

    @Override
    public void warning(SAXParseException ex) {
      LOGGER.debug("XML warning: {}", ex.getMessage());
    }

    @Override
    public void error(SAXParseException ex) {
      String where = "line " + ex.getLineNumber() + ", column " + ex.getColumnNumber();
      this.errors.add((ex.getSystemId() != null ? ex.getSystemId() + ", " : "") + where + ": " + ex.getMessage());
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXParseException {
      error(ex);
      throw ex;
    }
  }

}
