package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generates the overall summary for a log directory.
 *
 */
public final class OverallSummaryBuilder implements XMLWritable {

  /**
   * To log events.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OverallSummaryBuilder.class);

  /**
   * Orders files by last modification date, oldest first
   */
  private static final Comparator<File> FILE_AGE = (f1, f2) -> {
    long diff = f1.lastModified() - f2.lastModified();
    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
  };

  /**
   * Identifies summary files for daily logs
   */
  private static final FilenameFilter SUMMARY_FILTER = (dir, name) -> name.startsWith("summary") && name.endsWith(".xml");

  /**
   * The directory where the xlog file is stored.
   */
  private final File directory;

  /**
   * The name of the log file.
   */
  private final String logFileName;

  /**
   * The ID of the group to restrict the summary to.
   */
  private @Nullable Long group = null;

  /**
   * The daily summary generated for today's log file.
   */
  private @Nullable DailySummary todaySummary = null;

  /**
   * Creates a builder for the logs of the given logger.
   *
   * @param xlogger The logger to get the directory and log file name
   */
  public OverallSummaryBuilder(XLoggerAdaptor xlogger) {
    this.directory = xlogger.getDirectory();
    this.logFileName = xlogger.getLogFileName();
  }

  /**
   * Restricts the XML output to a specific group ID.
   *
   * @param gid The ID of the group
   */
  public void setGroup(Long gid) {
    this.group = gid;
  }

  public @Nullable Long getGroup() {
    return this.group;
  }

  /**
   * This method builds any missing daily summary files and builds the summary for today.
   */
  public void build() throws XLogException {
    XLoggerAdaptor.ensureRollover(); // make sure the log has been rolled over

    // create missing daily summaries
    List<String> dates = getLogFileDates(this.directory);
    for(String date : dates) {
      File f = DailySummary.getSummaryFile(this.directory, date);
      if (!f.exists()) {
        // generate summary
        LOGGER.info("Generating daily summary for {} in {}", date, this.directory.getName());
        DailySummary daily = new DailySummary(this.directory);
        daily.setGroupBy(DailySummary.GroupBy.HOUR);
        try {
          daily.setDate(ISO8601.parseAuto(date));
          daily.build();
          daily.save();
        } catch (ParseException ex) {
          throw new XLogException(ex);
        } catch (IOException ex) {
          throw new XLogException("Unable to save the summary for "+date, ex);
        }
      }
    }

    // retrieve today's summary
    DailySummary todays = new DailySummary(this.directory);
    todays.setGroup(this.group);
    todays.build();
    this.todaySummary = todays;
  }

  /**
   * Lists the dates of the xlog files in the directory, excluding today.
   *
   * @param directory The directory where the xlog file is stored.
   * @return the list of dates for which we have an xlog file.
   */
  private List<String> getLogFileDates(File directory) {
    List<String> dates = new ArrayList<>();
    // list log files
    String today = ISO8601.today();
    String[] logFiles = directory.list();
    if (logFiles == null) throw new IllegalStateException("Unable to list files in log directory!");
    for (String name : logFiles) {
      int dashIndex = name.indexOf('-');
      if (name.endsWith(".xlog") && dashIndex > 0) {
        String date = name.substring(dashIndex+1, name.indexOf('.'));
        if (!dates.contains(date) && !today.equals(date)) {
          dates.add(date);
        }
      }
    }
    return dates;
  }

  /**
   * Exports a log summary to XML.
   *
   * <p>If no group ID was specified, the summary includes all the groups.
   *
   * @param xml The XML Writer.
   *
   * @throws IOException if thrown while writing the XML log summary
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("root", true);
    // List all of the summary logs
    File[] summaries = this.directory.listFiles(SUMMARY_FILTER);
    if (summaries == null) throw new IllegalStateException("Unable to list file in log directory!");
    // Sort from oldest to newest
    Arrays.sort(summaries, FILE_AGE);
    // prepare the list to filter the group
    GroupFilter collector = new GroupFilter(xml, this.group);
    try {
      // write today's log
      if (this.todaySummary != null && !this.todaySummary.isEmpty()) this.todaySummary.toXML(xml);
      // make sure the parser is non-validating
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      for (File summary : summaries) {
        // read the date from the file name
        int dash = summary.getName().indexOf('-');
        String date = summary.getName().substring(dash+1, summary.getName().indexOf('.'));
        String logName = this.logFileName.replace(".", "-" + date + ".0.");
        File logFile = new File(this.directory, logName);
        if (logFile.exists()) {
          parse(summary, parser, collector);
        } else {
          // the log file no longer exists - no point in keeping the summary
          LOGGER.debug("Deleting summary log file {} as log file {} does not exist", summary.getName(), logFile.getName());
          deleteOldSummary(summary);
        }
      }
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("Unable to generate log summary", ex);
    }
    xml.closeElement(); // root
  }

  /**
   * Deletes a summary file that is no longer needed.
   *
   * @param summary the file to delete.
   */
  private void deleteOldSummary(File summary) {
    try {
      Files.delete(summary.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Failed to delete summary log file {}", summary.getName(), ex);
    }
  }

  /**
   * Parses a single summary file.
   *
   * @param xlog    The summary file to parse
   * @param parser  The SAX parser
   * @param handler The SAX handler handling the events
   *
   * @throws IOException if thrown while reading the file
   */
  private static void parse(File xlog, SAXParser parser, DefaultHandler handler) throws IOException {
    try (FileInputStream in = new FileInputStream(xlog)) {
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8), "<events>", "</events>");
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    } catch (SAXException ex) {
      LOGGER.error("unable to generate log summary", ex);
    }
  }

  /**
   * A filter that acts as a filter for the summary.
   *
   */
  private static class GroupFilter extends DefaultHandler {

    /**
     * The ID of the group to filter in the log file.
     */
    private final @Nullable String groupId;

    /**
     * The XML writer to output the content.
     */
    private final XMLWriter xml;

    /**
     * The date of the summary (not the log).
     */
    private @Nullable String date;

    /**
     * The stack of currently open elements
     */
    private final Deque<String> elements = new ArrayDeque<>();

    /**
     * Whether the current event should be included.
     */
    private boolean include;

    /**
     * Collection state.
     */
    private boolean inSummary;

    public GroupFilter(XMLWriter xml, @Nullable Long group) {
      this.xml = xml;
      this.groupId = group != null ? group.toString() : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        if ("summary".equals(qName)) {
          this.date = attributes.getValue("date");
        } else if ("group".equals(qName) && (this.groupId == null || this.groupId.equals(attributes.getValue("id")))) {
          this.include = true;
          if (!this.inSummary) {
            this.xml.openElement("summary", true);
            this.xml.attribute("date", this.date);
            this.inSummary = true;
          }
        }
        if (this.include) {
          this.xml.openElement(qName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            this.xml.attribute(name, value);
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
      this.elements.push(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      this.elements.remove();
      try {
        if (this.include) this.xml.closeElement();
        if ("group".equals(qName)) {
          this.include = false;
        } else if (this.inSummary && "summary".equals(qName)) {
          this.xml.closeElement();
          this.inSummary = false;
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      String element = this.elements.peek();
      if (this.include && !"group".equals(element)) {
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Error while filtering log content", ex);
        }
      }
    }
  }

}
