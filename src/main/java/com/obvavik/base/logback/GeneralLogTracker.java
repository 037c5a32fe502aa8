package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Reads the content of an individual trace (or server) log and return the messages that are relevant.
 */
public final class GeneralLogTracker implements XMLWritable {

  /**
   * The servers logging directory.
   */
  private final File directory;

  /**
   * The date being tracked.
   */
  private Date date = null;

  /**
   * The queue of events.
   */
  private Queue<GeneralEvent> events = null;

  /**
   * Build a general logs tracker.
   */
  public GeneralLogTracker() {
    this.directory = GeneralLogs.getFolder();
  }

  /**
   * Build a general logs tracker from a specific directory.
   *
   * @param directory the general logs directory
   */
  public GeneralLogTracker(File directory) {
    this.directory = directory;
  }

  public File getDirectory() {
    return this.directory;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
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
    Queue<GeneralEvent> events = new LinkedList<>();
    for (File log : logs) {
      if (load(log, this.date, events)) break;
    }
    this.events = events;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("events", true);
    xml.attribute("target", ISO8601.DATETIME.format(this.date.getTime()));
    for (GeneralEvent e : this.events) {
      e.toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * @param log The log file to read
   * @param date The target date
   * @param events The queue of events to fill
   * @return whether the events after the target are in
   * @throws IOException Should an error occur while reading file
   */
  private static boolean load(File log, Date date, Queue<GeneralEvent> events) throws IOException {
    String target = ISO8601.DATETIME.format(date.getTime()).substring(0, 19); // Ignore milliseconds!
    GeneralEvent previous = null;
    int queueSize = BEFORE * 2;
    int count = 0;
    int upto = -1;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // is this a new event?
        if (GeneralEvent.isProbablyEvent(line)) {
          if (upto < 0) {
            String datetime = line.substring(0, 19); // Ignore milliseconds!
            if (datetime.compareTo(target) > 0) {
              upto = count + AFTER - 1;
            }
          } else if (count > upto) {
            break;
          }
          count++;
        }
        // assume it's an event
        GeneralEvent e = GeneralEvent.parse(line);
        if (e != null) {
          previous = e;
          events.add(e);
          if (events.size() > queueSize) {
            events.remove();
          }
        } else if (previous != null) {
          previous.appendToThrowable(line);
        }
      }
    }
    return upto >= 0 && count > upto;
  }

  /**
   * Number of events to fetch before the date being displayed.
   */
  private static final int BEFORE = 50;

  /**
   * Number of events to fetch after the target date.
   *
   * <p>If too big this will slow down the reading of events as the end will not come before
   * reading through the whole file.
   */
  private static final int AFTER = 50;

}
