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
 * Loads and pages security logs.
 * The log files for the date are scanned for potential results. Then it loads the results for the requested page,
 * i.e. page 1 goes from 0 to {@link #DEFAULT_PAGE_SIZE}, page 2 goes from {@link #DEFAULT_PAGE_SIZE} to {@link #DEFAULT_PAGE_SIZE}*2, and so on.
 */
public final class SecurityLogViewer implements XMLWritable {

  /**
   * The directory where the logs are found
   */
  private final File directory;

  /**
   * The day to load logs from
   */
  private Date date = new Date();

  /**
   * What page we're going to load the logs for
   */
  private int page = 1;

  /**
   * The current events that have been loaded, for the current page
   */
  private @Nullable List<SecurityEvent> events = null;

  /**
   * Bit like a 'more events exist' cursor, this will be set to true if we reached the page size
   * while loading results, but more exist to be loaded.
   */
  private boolean hasMore = false;

  /** How many lines of the day's logs have been read */
  private int count = 0;

  /** Default page size, i.e. how many items to load per page */
  private static final int DEFAULT_PAGE_SIZE = 1000;

  public SecurityLogViewer() {
    this.directory = SecurityLog.getFolder();
  }

  /** @return the directory where the logs are found */
  public File getDirectory() {
    return this.directory;
  }

  /** @param date the date to load logs at */
  public void setDate(Date date) {
    this.date = date;
  }

  /** @param page the page number to load corresponding events */
  public void setPage(int page) {
    this.page = page;
  }

  /** @return the date */
  public Date getDate() {
    return this.date;
  }

  /**
   * Reads the logs and pages them ready to be written
   */
  public void build() throws IOException {
    XLoggerAdaptor.ensureRollover();
    List<File> logs = SecurityLog.getFiles(this.date);
    List<SecurityEvent> events = new ArrayList<>();
    this.count = 0;
    for (File log : logs) {
      load(log, events);
      if (events.size() == DEFAULT_PAGE_SIZE) break;
    }
    this.events = events;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    xml.attribute("page", this.page);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));

    if (this.hasMore) {
      xml.attribute("more", "true");
    }

    if (this.events != null) {
      for (SecurityEvent e : this.events) {
        e.toXML(xml);
      }
    }
    else {
      xml.writeComment("No events loaded yet!");
    }

    xml.closeElement();
  }

  private void load(File log, List<SecurityEvent> events) throws IOException {
    int from = (this.page - 1) * DEFAULT_PAGE_SIZE;
    int to = (this.page * DEFAULT_PAGE_SIZE) + 1;

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
      String line;
      do {
        if ((line = reader.readLine()) == null) return; // No more
        this.count++;
        if (this.count > from && this.count < to) {
          SecurityEvent e = SecurityEvent.parse(line);
          if (e != null) events.add(e);
        }
        if (this.count == to) {
          this.hasMore = true;
          return; // We're good
        }
      }
      while (this.count <= to);
    }
  }

}
