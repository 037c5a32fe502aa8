package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Helper class to manipulate xlog files.
 *
 */
public final class XLogs {

  /**
   * Prevents creation of class.
   */
  private XLogs() { /* Ignore */ }

  /**
   * Parses an xlog file using the given SAX parser and event handler,
   * wrapping the events with an <events></events> element.
   *
   * @param xlog    The xlog file
   * @param parser  The SAX Parser to use
   * @param handler The event handler
   *
   * @throws SAXException  Thrown if there was a problem parsing the log data for the file
   * @throws IOException   Thrown if there was an exception while parsing the log data for the file
   */
  public static void parse(File xlog, SAXParser parser, DefaultHandler handler) throws SAXException, IOException {
    try (FileInputStream in = new FileInputStream(xlog)) {
      // The documents are parsed using the wrapper
      Reader wrapper = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8), "<events>", "</events>");
      InputSource source = new InputSource(wrapper);
      parser.parse(source, handler);
    }
  }

}
