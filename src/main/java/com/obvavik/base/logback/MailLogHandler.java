package com.obvavik.base.logback;

import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A specialised XML filter to take mail logs and keep only the section related
 * to the desired page.
 *
 */
public class MailLogHandler extends DefaultHandler {

  /**
   * The XML writer.
   */
  private final XMLWriter xml;

  /**
   * The starting point.
   */
  private final long start;

  /**
   * The ending point, will be &lt; 0 for no limit.
   */
  private final long end;

  /**
   * The current position.
   */
  private long currentPosition = 1;

  /**
   * has more after this page.
   */
  private boolean hasMore = false;

  /**
   * has started (we are within a mail event).
   */
  private boolean started = false;

  /**
   * A comparator used to sort files by date, oldest first.
   */
  private static final Comparator<File> FILE_AGE = (f1, f2) -> {
    long diff = f1.lastModified() - f2.lastModified();
    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
  };

  public MailLogHandler(XMLWriter xml, long page, long pagesize) {
    this.xml = xml;
    this.start = (page - 1) * pagesize;
    this.end = this.start + pagesize;
  }

  /**
   * @param date     The date requested.
   * @param xml      The XML writer to write into.
   * @param page     The page requested.
   * @param pagesize The page size specifying where to start and end our processing.
   *
   * @throws ParserConfigurationException Should an error occur during parser construction.
   * @throws SAXException                 If a SAX error occurs.
   * @throws IOException                  Should an error occur while reading the file.
   */
  public static void parseDayLogs(Date date, XMLWriter xml, long page, long pagesize)
      throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    SAXParser parser = factory.newSAXParser();
    // List mail log files in the day and sort them in "oldest first" order
    File[] xlogs = MailLogger.getInstance().getDirectory().listFiles(new DailyLogFileFilter(date, ".xlog"));
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");
    Arrays.sort(xlogs, FILE_AGE);
    if (xlogs.length == 0) return;
    // Now we can start reading the logs!
    MailLogHandler handler = new MailLogHandler(xml, page, pagesize);
    xml.openElement("events");
    for (File xlog : xlogs) {
      XLogs.parse(xlog, parser, handler);
    }
    if (handler.hasMore) {
      xml.element("more", "true"); // signals that more events follow this page
    }
    xml.closeElement(); // </events>
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // signal start
    if ("event".equals(qName)) this.started = true;
    // do we write anything?
    try {
      if (this.validPosition()) {
        // log entry
        this.xml.openElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
          String name  = attributes.getQName(i);
          String value = attributes.getValue(i);
          this.xml.attribute(name, value);
        }
      } else if (this.currentPosition > this.end) {
        this.hasMore = true;
      }
    } catch (IOException ex) {
      throw new SAXException("Error while filtering log content", ex);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // signal end
    if ("events".equals(qName)) this.started = false;
    // do we write anything?
    if (this.validPosition()) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }
    // if it's the end of an event, increment position
    if ("event".equals(qName)) {
      this.currentPosition++;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (this.validPosition()) {
      try {
        this.xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }
  }

  /**
   * Check whether the current position is valid.
   *
   * <p>A valid position is a value greater than the start point and smaller than the
   * end point (unless it is a negative value).
   *
   * @return <code>true</code> if the value is valid; <code>false</code> otherwise.
   */
  private boolean validPosition() {
    return this.started && this.currentPosition > this.start && (this.end < 0 || this.currentPosition <= this.end);
  }

}
