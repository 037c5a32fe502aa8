package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A filtered log for a group or ticket.
 *
 */
public final class TicketLog implements XMLWritable {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TicketLog.class);

  /**
   * The default maximum number of results to return.
   */
  private static final int MAX_RESULTS = 10000;

  /**
   * File age comparator.
   */
  private static final Comparator<File> FILE_AGE = (a, b) -> {
        long diff = a.lastModified() - b.lastModified();
        return diff > 0? 1 : diff < 0? -1 : 0;
      };

  /**
   * Where the log files and their backups are located.
   */
  private final File       directory;

  /**
   * The ID of the tickets to include in the group log.
   */
  private final String     id;

  /**
   * The ID of the group to filter on.
   */
  private final @Nullable Long     groupid;

  /**
   * The name of the group to filter on.
   */
  private final @Nullable String   groupname;

  /**
   * Flag for retrieving access log instead.
   */
  private boolean accessLogs = false;

  /**
   * The date of the logs to query.
   */
  private Date date;

  /**
   * The page number, to paginate the results.
   */
  private int  page = 1;

  private @Nullable LocalDateTime fromDateTime = null;

  private @Nullable LocalDateTime toDateTime = null;

  /**
   * The types of logs to include.
   */
  private final List<String> includeTypes = new ArrayList<>();

  /**
   * The types of logs to exclude.
   */
  private final List<String> excludeTypes = new ArrayList<>();

  /**
   * @param permissions the permissions to filter events
   */
  private List<String> permissions = new ArrayList<>();

  /**
   * @param methods the methods to filter events
   */
  private List<String> methods = new ArrayList<>();


  /**
   * The number of results to return per page.
   */
  private int results = MAX_RESULTS;

  /** Flag for logs over multiple dates. */
  private boolean multipleDays = false;

  private boolean singleDayContinueAfterNoEventsFound = false;

  // Constructor
  // ------------------------------------------------------------------------------------------

  /**
   * Logs for the specified ticket ID.
   *
   * @param xlogger The xlogger from where to get the directory.
   * @param id      The ticket ID.
   */
  public TicketLog(XLoggerAdaptor xlogger, String id, @Nullable Long groupId, @Nullable String groupName) {
    this.id = Objects.requireNonNull(id, "Ticket ID");
    this.directory = xlogger.getDirectory();
    this.date = new Date();
    this.groupid = groupId;
    this.groupname = groupName;
  }

  // Setters
  // ------------------------------------------------------------------------------------------

  /**
   * Sets the log date to query.
   *
   * @param date The log date
   */
  public void setDate(@Nullable Date date) {
    // if no date is provided, use the current date
    this.date = date != null ? date : new Date();
  }

  /**
   * Sets the time limits to query.
   *
   * @param from The start date and time
   * @param to   The end date and time
   */
  public void setLimits(LocalDateTime from, LocalDateTime to) {
    this.fromDateTime = from;
    this.toDateTime = to;
  }

  /**
   * Specifies whether to use the access logs.
   *
   * @param accessLogs <code>true</code> if access logs should be used
   */
  public void setAccessLogs(boolean accessLogs) {
    this.accessLogs = accessLogs;
  }

  /**
   * {@code true} if these logs are for multiple days.
   * If this is the case, parsing continues with the logs of the following days.
   * @param multipleDays whether the logs span multiple days
   */
  public void setMultipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * Adds a type of log to include in the result.
   *
   * @param type a type of log
   */
  public void addIncludeType(@Nullable String type) {
    if (type != null)
      this.includeTypes.add(type.toLowerCase());
  }

  /**
   * Adds a type of log to exclude from the result.
   *
   * @param type a type of log
   */
  public void addExcludeType(@Nullable String type) {
    if (type != null)
      this.excludeTypes.add(type.toLowerCase());
  }

  /**
   * Add a permissions to filter
   *
   * @param permissions the list of permission
   */
  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  /**
   * Add a methods to filter
   *
   * @param methods the list of methods
   */
  public void setMethods(List<String> methods) {
    this.methods = methods;
  }

  public void serSingleDayContinueAfterNoEventsFound(boolean keepGoing) {
    this.singleDayContinueAfterNoEventsFound = keepGoing;
  }

  /**
   * Sets the page and results per page for the results to return. Optional, defaults to page 1.
   *
   * @param page    the page number (starts at 1)
   * @param results the number of results to return per page
   */
  public void setPagination(int page, int results) {
    if (page > 0)    this.page = page;
    if (results > 0) this.results = results;
  }

  /**
   * Sets the log date to query.
   *
   * @param date the log date as an ISO 8601 string
   */
  public void setDate(String date) throws ParseException {
    this.date = ISO8601.parseAuto(date);
  }

  // Main export method
  // ------------------------------------------------------------------------------------------

  /**
   * Exports the logs to XML;
   *
   * @param xml The XML Writer.
   *
   * @throws IOException Any I/O error.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    XLoggerAdaptor.ensureRollover();

    xml.openElement("events", true);
    xml.attribute("ticket", this.id);
    if (this.groupid != null)
      xml.attribute("groupid", String.valueOf(this.groupid));
    if (this.groupname != null)
      xml.attribute("groupname", this.groupname);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));

    int from = ((this.page-1) * this.results);
    int to   = from + this.results;

    final XMLStringWriter temp = new XMLStringWriter(XML.NamespaceAware.No);
    TicketFilter filter = new TicketFilter(temp, this.id, this.groupid, this.groupname, from, to, this.fromDateTime, this.toDateTime, this.accessLogs, this.permissions, this.methods);
    filter.excludeTypes.addAll(this.excludeTypes);
    filter.includeTypes.addAll(this.includeTypes);
    try {
      parseDayLogs(filter, this.date); // This will iterate over the list of log files
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("unable to filter logs", ex);
      throw new IOException(ex);
    }

    if (filter.hasMore())
      xml.attribute("more", "true");

    // write events to output
    xml.writeXML(temp.toString());
    xml.closeElement();
  }

  private void parseDayLogs(TicketFilter filter, Date date) throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    SAXParser parser = factory.newSAXParser();

    // List all log files in the directory, oldest first
    File[] xlogs = this.directory.listFiles(new DailyLogFileFilter(date, ".xlog"));
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");
    Arrays.sort(xlogs, FILE_AGE);
    if (xlogs.length == 0) return; // no files to parse.

    boolean foundEvents = false;
    for (File xlog : xlogs) {
      XLogs.parse(xlog, parser, filter);
      boolean keepgoing = this.singleDayContinueAfterNoEventsFound && !this.multipleDays;
      if (filter.endReached || !keepgoing && foundEvents && !filter.foundEvents) break; // we are done parsing the log
      if (filter.foundEvents) foundEvents = true;
    }

    if ((!this.multipleDays) || (filter.endReached || !filter.foundEvents)) {
      return; // We're good
    }

    // Must be multiple days if we've got to here.
    Calendar tomoz = Calendar.getInstance();
    tomoz.setTime(date); // start at this date
    tomoz.add(Calendar.DAY_OF_MONTH, 1); // add one day to get tomorrow
    parseDayLogs(filter, tomoz.getTime()); // run this again with new date
  }

  private static int hourFromTimestamp(long timestamp) {
    return LocalDateTime.ofInstant(new Date(timestamp).toInstant(), ZoneId.systemDefault()).getHour();
  }

  // SAX Filter classes
  // ------------------------------------------------------------------------------------------

  /**
   * Filters events for a given ticket.
   */
  private static class TicketFilter extends DefaultHandler {

    private final String startId;
    private final String endId;
    private final @Nullable String groupName;
    private final @Nullable Long groupId;
    private final XMLWriter xml;
    private @Nullable XMLStringWriter temp = null;

    private final int from;
    private final int to;
    private final @Nullable LocalDateTime fromDateTime;
    private final @Nullable LocalDateTime toDateTime;
    private final boolean accessLogs;

    // flags
    private boolean insideRange;
    private boolean include;
    private boolean endReached;
    private boolean foundEvents;

    private int currentPosition = 0;
    private boolean hasMore = false;

    /**
     * The types of logs to include.
     */
    private final List<String> includeTypes = new ArrayList<>();
    /**
     * The types of logs to exclude.
     */
    private final List<String> excludeTypes = new ArrayList<>();
    /**
     * methods list
     */
    private final List<String> methods;
    /**
     * permissions list
     */
    private final List<String> permissions;

    public TicketFilter(XMLWriter xml, String id, @Nullable Long groupId, @Nullable String groupName, int from, int to, @Nullable LocalDateTime fromT, @Nullable LocalDateTime toT, boolean accessLogs, List<String> permissions, List<String> methods) {
      this.xml = xml;
      if (id.indexOf('.') == -1) {
        this.startId = id;
        this.endId   = id;
      } else {
        String[] both = id.split("\\.");
        this.startId = both[0];
        this.endId   = both[1];
      }
      this.groupId = groupId;
      this.groupName = groupName;
      this.from = from;
      this.to = to;
      this.fromDateTime = fromT;
      this.toDateTime = toT;
      this.accessLogs = accessLogs;
      this.permissions = permissions;
      this.methods = methods;
    }

    @Override
    public void startDocument() {
      this.endReached = false;
      this.foundEvents = false;
      if (this.startId.equals(this.endId)) this.insideRange = false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // logs start when the ticket is created
      if ("event".equals(qName)) {
        String ticket = attributes.getValue("ticket");
        String timestamp = attributes.getValue("timestamp");
        if (this.accessLogs && timestamp != null) {
          ticket = ticket +"-" + hourFromTimestamp(Long.parseLong(timestamp));
        }
        // start capturing events
        if (this.startId.equals(ticket)) this.insideRange = true;
        // if it's a single ticket, only capture the events for that ticket
        if (this.startId.equals(this.endId) && !this.startId.equals(ticket)) this.insideRange = false;
        // finish capturing events
        if (this.endId.equals(ticket) && "complete".equals(attributes.getValue("type"))) {
          this.endReached = true;
        }
        if (this.insideRange) {
          String groupid = attributes.getValue("groupid");
          boolean correctGroup = this.groupId != null?
              String.valueOf(this.groupId).equals(groupid) || (this.groupId.longValue() == 0 && groupid == null) :
              this.groupName == null || this.groupName.equals(attributes.getValue("group"));
          String level = attributes.getValue("level");
          boolean correctLevel = level == null ||
              (this.includeTypes.isEmpty() || this.includeTypes.contains(level.toLowerCase())) &&
              (this.excludeTypes.isEmpty() || !this.excludeTypes.contains(level.toLowerCase()));
          boolean correctTime = true;
          if (this.fromDateTime != null || this.toDateTime != null) {
            LocalDateTime eventDateTime = LocalDateTime.parse(attributes.getValue("datetime"), DateTimeFormatter.ISO_DATE_TIME);
            correctTime = (this.fromDateTime == null || this.fromDateTime.isBefore(eventDateTime)) &&
                (this.toDateTime == null || this.toDateTime.isAfter(eventDateTime));
          }
          this.include = correctGroup && correctLevel && correctTime;
          this.foundEvents = true;
        }

      } else if ("access".equals(localName) || "access".equals(qName)) {
        String permission = attributes.getValue("permission");
        String method = attributes.getValue("method");
        if ((!this.permissions.isEmpty() && permission != null && !this.permissions.contains(permission.toLowerCase())) ||
            (!this.methods.isEmpty() && method != null && !this.methods.contains(method.toLowerCase()))) {
          this.temp = null;
        }
      }

      if (this.include) {
        if ("event".equals(qName)) {
          this.currentPosition++;

          if (this.validPosition()) {
            this.temp = new XMLStringWriter(XML.NamespaceAware.No);
          }
        }

        if (this.temp != null) {
          this.temp.openElement(qName);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name  = attributes.getQName(i);
            String value = attributes.getValue(i);
            this.temp.attribute(name, value);
          }
        }  else if (this.currentPosition > this.to) {
          this.hasMore = true;
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (!this.insideRange) return;

      try {
        if (this.temp != null)
          this.temp.closeElement();

        if ("event".equals(qName)) {
          if (this.temp != null) {
            this.temp.flush();
            this.xml.writeXML(this.temp.toString());
            this.temp = null;
          }
          this.include = false;
          if (this.endReached) {
            this.insideRange = false;
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.include && validPosition() && this.temp != null) {
        this.temp.writeText(ch, start, length);
      }
    }

    private boolean validPosition() {
      return this.currentPosition > this.from && (this.to < 0 || this.currentPosition <= this.to);
    }

    public boolean hasMore() {
      return this.hasMore;
    }
  }

}
