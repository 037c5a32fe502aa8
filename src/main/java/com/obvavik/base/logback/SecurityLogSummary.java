package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Summary of a day of security logs.
 *
 */
public final class SecurityLogSummary implements XMLWritable {

  /**
   * To log events.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityLogSummary.class);

  /**
   * The date of the security log summary (not time).
   */
  private final LocalDate date;

  /**
   * The summaries for each type of event.
   */
  private List<TypeSummary> typeSummaries = new ArrayList<>();

  public SecurityLogSummary(LocalDate date) {
    this.date = date;
  }

  public LocalDate getDate() {
    return this.date;
  }

  /**
   * Returns the file.
   *
   * @return the file where the summary is located (may not exist)
   */
  public File getFile() {
    return new File(SecurityLog.getFolder(), "summary-"+this.date+".xml");
  }

  /**
   * If this summary is available.
   *
   * @return <code>true</code> if the summary is available;
   *         <code>false</code> otherwise.
   */
  public boolean isAvailable() {
    return getFile().exists();
  }

  /**
   * Returns the summary for the day.
   *
   * @param date The date.
   *
   * @return the summary for the specified date.
   *
   * @throws IOException if thrown while building or loading the summary
   */
  public static SecurityLogSummary get(LocalDate date) throws IOException {
    SecurityLogSummary summary = new SecurityLogSummary(date);
    if (summary.isAvailable()) {
      summary.load();
    } else {
      summary.build();
      // we don't need to persist the summary for today
      if (!date.equals(LocalDate.now())) {
        summary.save();
      }
    }
    return summary;
  }

  /**
   * Build daily summary.
   *
   * @throws IOException if thrown while reading the security log files
   */
  public void build() throws IOException {
    Date localDate = Date.from(this.date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    List<File> logs = SecurityLog.getFiles(localDate);
    EnumMap<SecurityLog.EventType, TypeSummary> counters = new EnumMap<>(SecurityLog.EventType.class);
    for (File log : logs) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
        // count the number of each type of event
        String line;
        while ((line = reader.readLine()) != null) {
          SecurityEvent e = SecurityEvent.parse(line);
          if (e != null) {
            TypeSummary counter = counters.computeIfAbsent(e.getEventType(), TypeSummary::new);
            switch (e.getLevel()) {
              case "INFO"  : counter.infos++; break;
              case "WARN"  : counter.warnings++; break;
              case "ERROR" : counter.errors++; break;
              default: // do nothing
            }
          }
        }
      }
    }
    this.typeSummaries = new ArrayList<>(counters.values());
  }

  /**
   * Saves the summary.
   *
   * @throws IOException if thrown while writing the file.
   */
  public synchronized void save() throws IOException {
    File file = getFile();
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      XMLWriterImpl xml = new XMLWriterImpl(writer);
      toXML(xml);
      xml.flush();
    }
  }

  /**
   * Loads the summary.
   *
   * @throws IOException if thrown while reading the file.
   */
  public void load() throws IOException {
    SecurityLogSummary summary = parse(getFile());
    if (summary != null && summary.getDate().equals(this.date)) {
      this.typeSummaries.clear();
      this.typeSummaries.addAll(summary.typeSummaries);
    }
  }

  /**
   * Parses a security log summary.
   *
   * @param file the file to parse
   *
   * @return the corresponding object
   *
   * @throws IOException if thrown while reading the file
   */
  public static @Nullable SecurityLogSummary parse(File file) throws IOException {
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      Handler handler = new Handler();
      factory.newSAXParser().parse(file, handler);
      return handler.getLogSummary();
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("Unable to load security log summary", ex);
      return null;
    }
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", this.date.toString());
    for (TypeSummary summary : this.typeSummaries) {
      summary.toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * Summary of a type of log.
   */
  private static class TypeSummary implements XMLWritable {

    /**
     * The type of event.
     */
    private final SecurityLog.EventType type;

    /**
     * The number of infos for that event.
     */
    private int infos;

    /**
     * The number of warnings for that event.
     */
    private int warnings;

    /**
     * The number of errors for that event.
     */
    private int errors;

    /**
     * Creates a new summary.
     *
     * @param type The type of event.
     */
    public TypeSummary(SecurityLog.EventType type) {
      this.type = type;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("events", true);
      xml.attribute("type", this.type.id());
      xml.attribute("infos", this.infos);
      xml.attribute("warnings", this.warnings);
      xml.attribute("errors", this.errors);
      xml.closeElement();
    }

    public void setInfos(int infos) {
      this.infos = infos;
    }

    public void setWarnings(int warnings) {
      this.warnings = warnings;
    }

    public void setErrors(int errors) {
      this.errors = errors;
    }

  }

  /**
   * Handles parsing.
   */
  private static class Handler extends DefaultHandler {

    /**
     * The summary being parsed.
     */
    private @Nullable SecurityLogSummary summary;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      switch (qName) {
        case "summary":
          startSummary(attributes);
          break;
        case "events" :
          startEvents(attributes);
          break;
        default:
          throw new SAXException("Invalid element: "+qName);
      }
    }

    void startSummary(Attributes attributes) throws SAXException {
      try {
        String date = attributes.getValue("date");
        this.summary = new SecurityLogSummary(LocalDate.parse(date));
      } catch (DateTimeException ex) {
        throw new SAXException("Invalid date value");
      }
    }

    void startEvents(Attributes attributes) throws SAXException {
      try {
        SecurityLog.EventType type = SecurityLog.EventType.fromId(attributes.getValue("type"));
        TypeSummary typeSummary = new TypeSummary(type);
        // get the infos/warnings/errors
        typeSummary.setInfos(Integer.parseInt(attributes.getValue("infos")));
        typeSummary.setWarnings(Integer.parseInt(attributes.getValue("warnings")));
        typeSummary.setErrors(Integer.parseInt(attributes.getValue("errors")));
        if (this.summary != null) this.summary.typeSummaries.add(typeSummary);
      } catch (NullPointerException ex) {
        throw new SAXException("Missing attribute value");
      } catch (IllegalArgumentException ex) {
        throw new SAXException("Invalid attribute value");
      }
    }

    public @Nullable SecurityLogSummary getLogSummary() {
      return this.summary;
    }

  }

}
