package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Reads the content of an individual trace (or server) log and return the messages that are relevant.
 */
public final class GeneralLogViewer implements XMLWritable {

  /**
   * The servers logging directory.
   */
  private final File directory;

  /**
   * The date being tracked.
   */
  private @Nullable Date date = null;

  private int page = 1;

  /**
   * The list of events.
   */
  private @Nullable List<GeneralEvent> events = null;

  private boolean hasMore = false;

  private int count = 0;

  /**
   * Build a general logs viewer.
   */
  public GeneralLogViewer() {
    this.directory = GeneralLogs.getFolder();
  }

  /**
   * Build a general logs viewer from a specific directory.
   *
   * @param directory the general logs directory
   */
  public GeneralLogViewer(File directory) {
    this.directory = directory;
  }

  public File getDirectory() {
    return this.directory;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setPage(int page) {
    this.page = page;
  }

  public @Nullable Date getDate() {
    return this.date;
  }

  /**
   * Build the list of events.
   *
   * @throws IOException Should an error be thrown while reading log files.
   */
  public void build() throws IOException {
    // Ensure rollover
    XLoggerAdaptor.ensureRollover();
    // Get the list of logs to read
    List<File> logs = GeneralLogs.getFiles(this.directory, this.date);
    // Construct the list
    List<GeneralEvent> events = new ArrayList<>();
    this.count = 0;
    for (File log : logs) {
      load(log, events);
      if (events.size() == DEFAULT_PAGE_SIZE) 
        break;
    }
    this.events = events;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    xml.attribute("page", this.page);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    if (this.hasMore)
      xml.attribute("more", "true");
    for (GeneralEvent e : this.events) {
      e.toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * @param log The log file to read
   * @param events The list of events to fill
   * @throws IOException Should an error occur while reading file
   */
  private void load(File log, List<GeneralEvent> events) throws IOException {
    GeneralEvent previous = null;
    int from = (this.page - 1) * DEFAULT_PAGE_SIZE;
    int to = this.page * DEFAULT_PAGE_SIZE + 1; // to one more than we need to know if there are more
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // is this a new event?
        if (GeneralEvent.isProbablyEvent(line)) {
          this.count++;
        }
        if (this.count > from && this.count < to) {
          // assume it's an event
          GeneralEvent e = GeneralEvent.parse(line);
          if (e != null) {
            previous = e;
            events.add(e);
          } else if (previous != null) {
            previous.appendToThrowable(line);
          }
        }
        if (this.count == to) {
          this.hasMore = true;
          break;
        } else if (this.count > to) break;
      }
    }
  }

  /**
   * The default page size.
   */
  private static final int DEFAULT_PAGE_SIZE = 1000;

}
