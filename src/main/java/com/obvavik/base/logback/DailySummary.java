/*
 * Builds a summary of one day's tickets, either from the xlog event files in a directory or by
 * reloading a summary XML saved earlier, and writes it out as XML. build() reloads the saved
 * summary-<date>.xml through SummaryParser when hour grouping applies and that file exists.
 * Otherwise it feeds the day's .xlog files, oldest first, to one SummaryCollector, which folds
 * event elements into TicketSummary objects keyed by group id. When hour grouping applies, large
 * groups, or every group for access logs, are then collapsed into one merged ticket per start
 * hour. Setters must run before build(), and toXML() and save() read the tickets map that build()
 * fills.
 */
package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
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
 * Read all the xlogs files for a date and create a summary.
 *
 */
public final class DailySummary implements XMLWritable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DailySummary.class);

  /**
   * Orders files by last-modified time, oldest first. It returns the sign of the long difference
   * rather than casting it to int, which could truncate and flip the sign for gaps larger than an
   * int.
   */
  private static final Comparator<File> FILE_AGE = (final File a, final File b) -> {
    final long diff = a.lastModified() - b.lastModified();
    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
  };

  /**
   * Orders tickets by start time, oldest first, using the same sign-of-difference rule as
   * FILE_AGE. It gives the same order as TicketSummary.compareTo.
   */
  private static final Comparator<TicketSummary> TICKETS_AGE = (final TicketSummary a, final TicketSummary b) -> {
    final long diff = a.started - b.started;
    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
  };

  /**
   * Directory where to load the xlogs files from
   */
  private final File directory;

  /**
   * Date used.
   */
  private Date date;

  /**
   * Starting ticket
   */
  private @Nullable String from = null;

  /**
   * Ending ticket
   */
  private @Nullable String to = null;

  /**
   * Permissions accepted or all of them if empty.
   */
  private List<String> permissions = new ArrayList<>();

  /**
   * Method accepted or all of them.
   */
  private List<String> methods = new ArrayList<>();

  /**
   * Hour to limit the ticket within.
   */
  private int hour = -1;

  /**
   * The group to include in the summary or <code>null</code> for all groups.
   */
  private @Nullable String group = null;

  /**
   * The group ID to include in the summary or <code>null</code> for all groups.
   */
  private @Nullable Long groupId = null;

  /**
   * Whether we're only reporting on access logs
   */
  private boolean accessLogs = false;

  /**
   * The tickets found and their summary.
   */
  private @Nullable Map<Long, List<TicketSummary>> tickets = null;

  /**
   * Group type, one of none, hour or group
   */
  private GroupBy groupBy = GroupBy.NONE;

  /**
   * Value to group by.
   */
  public enum GroupBy {
    /**
     * Groups are kept as collected. Access logs without a ticket range are still collapsed by hour
     * in build().
     */
    NONE,
    /**
     * Any group holding more than MAX_TICKETS tickets is collapsed into one merged ticket per
     * start hour.
     */
    HOUR,
    /**
     * The collector appends the group id to each ticket key, so the same ticket in two groups
     * stays separate. This mode also turns off forced hour grouping and the "access" wrapper for
     * access logs.
     */
    GROUP;
  }

  /**
   * Maximum number of tickets per group by
   */
  private static final int MAX_TICKETS = 20;

  /**
   * Creates a new logs summary.
   *
   * @param xlogger The xlogs instance to use for this.
   */
  public DailySummary(final XLoggerAdaptor xlogger) {
    // The date defaults to the current time, so without setDate the summary covers today.
    this.directory = xlogger.getDirectory();
    this.date = new Date();
  }

  /**
   * Creates a new logs summary.
   *
   * @param directory The directory where to get the xlogs files.
   */
  public DailySummary(final File directory) {
    this.directory = directory;
    this.date = new Date();
  }

  /**
   * from and to are ticket keys. Collection starts at the event whose ticket equals from and stops
   * after to completes. With both null the whole day is included.
   */
  public void setRange(final String from, final String to) {
    this.from = from;
    this.to = to;
  }

  /**
   * Each permission on an access element is lower-cased before the lookup, so entries must be
   * lower-case to match. An empty list accepts every permission.
   */
  public void setPermissions(final List<String> permissions) {
    this.permissions = permissions;
  }

  /**
   * Each method on an access element is lower-cased before the lookup, so entries must be
   * lower-case to match. An empty list accepts every method.
   */
  public void setMethods(final List<String> methods) {
    this.methods = methods;
  }

  /**
   * -1 disables the filter. The collector works out an event's hour only for access logs that are
   * not grouped by GROUP; in every other mode it compares this value against -1.
   */
  public void setHour(final int hour) {
    this.hour = hour;
  }

  public void setAccessLogs() {
    this.accessLogs = true;
  }

  public void setGroupBy(final GroupBy by) {
    this.groupBy = by;
  }

  public void setDate(final Date date) {
    this.date = date;
  }

  /**
   * Parsed with ISO8601.parseAuto. On a ParseException the previous date is kept.
   */
  public void setDate(final String date) throws ParseException {
    this.date = ISO8601.parseAuto(date);
  }

  public void setGroup(final String group) {
    this.group = group;
  }

  /**
   * When non-null, the group id takes precedence over the group name, because build() and
   * parseSummary() pick the id-based handler first.
   */
  public void setGroup(final @Nullable Long group) {
    this.groupId = group;
  }

  public void forServer() {
    // Group 0 also collects events that carry no group or groupid attribute, since the collector
    // maps a missing group to "0".
    this.groupId = 0L;
  }

  public boolean isEmpty() {
    // Returns false before build() has run, while tickets is still null. It returns true only when
    // build() found no groups.
    return this.tickets != null && this.tickets.isEmpty();
  }

  @Override
  public void toXML(final XMLWriter xml) throws IOException {
    // Writes one child per map entry: "access" for access logs not grouped by GROUP, otherwise
    // "group" with the id and name of its first ticket. Every list holds at least one ticket,
    // because lists are only created when a ticket is added, so get(0) has an element.
    xml.openElement("summary", true);
    xml.attribute("date", ISO8601.CALENDAR_DATE.format(this.date.getTime()));
    for (Map.Entry<Long, List<TicketSummary>> e : this.tickets.entrySet()) {
      xml.openElement(this.accessLogs && this.groupBy != GroupBy.GROUP ? "access" : "group", true);
      if (!this.accessLogs || this.groupBy == GroupBy.GROUP) {
        final TicketSummary first = e.getValue().get(0);
        if (first.getGroupId() != null) {
          xml.attribute("id", first.getGroupId().toString());
        }
        if (first.getGroupName() != null) {
          xml.attribute("name", first.getGroupName());
        }
      }
      for (final TicketSummary ticket : e.getValue()) {
        ticket.toXML(xml);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Read all the logs found in the group parse directory and build the list of tickets for a group
   * over a given day.
   *
   * @throws XLogException If one of the log file cannot be parsed.
   */
  public void build() throws XLogException {
    // make sure that the xlogs file ends correctly
    XLoggerAdaptor.ensureRollover();

    // Access logs need to be grouped by hour
    final boolean mustGroup = this.accessLogs && this.from == null && this.to == null && this.groupBy != GroupBy.GROUP;

    // See if there is a previously generated file...
    if (mustGroup || this.groupBy == GroupBy.HOUR) {
      // Reuses the saved summary only if it exists. Parsing it applies only the group and range
      // filters, not hour, permissions or methods, and the early return skips hour grouping.
      if (this.date != null) {
        final File saved = getSummaryFile();
        if (saved.exists()) {
          this.tickets = parseSummary(saved, this.groupId, this.group, this.from, this.to);
          return;
        }
      }
    }

    // Build the summary from the logs
    this.tickets = build(this.directory, this.date, this.groupId, this.group, this.hour, this.from, this.to, this.accessLogs, this.permissions, this.methods, this.groupBy);

    // Group by hour
    if (this.groupBy == GroupBy.HOUR || mustGroup) {
      // Collects each group's tickets, collapsed or unchanged, and replaces tickets once every
      // group has been processed.
      final Map<Long, List<TicketSummary>> grouped = new HashMap<>();
      for (Map.Entry<Long, List<TicketSummary>> entry : this.tickets.entrySet()) {
        final List<TicketSummary> groupTickets = entry.getValue();
        // Only groups with more than MAX_TICKETS (20) tickets are collapsed. When access-log
        // grouping is forced, every group is collapsed, even one with a single ticket.
        if (groupTickets.size() > MAX_TICKETS || mustGroup) {
          final Map<Integer, List<TicketSummary>> hourTickets = new HashMap<>();
          for (final TicketSummary summary : groupTickets) {
            // The hour is taken in the JVM default time zone, so changing that zone moves tickets
            // between buckets.
            final int startHour = hourFromTimestamp(summary.started);
            hourTickets.computeIfAbsent(Integer.valueOf(startHour), k -> new ArrayList<>()).add(summary);
            // An access-log ticket is also added to each later hour up to its end hour. For
            // example, one started at 9:50 and ended at 11:10 lands in buckets 9, 10 and 11. If it
            // ends after midnight, endHour is smaller than startHour and only the start bucket is
            // used.
            if (this.accessLogs) {
              final int endHour = hourFromTimestamp(summary.ended);
              for(int i = startHour + 1; i <= endHour; i++) {
                hourTickets.computeIfAbsent(Integer.valueOf(i), k -> new ArrayList<>()).add(summary);
              }
            }
          }

          // Create a summary for each hour
          final List<TicketSummary> newGroupTickets = new ArrayList<>();
          // Hours come out of the HashMap in no set order, which is why the result is sorted again
          // by start time afterwards.
          for (final int hour : hourTickets.keySet()) {
            final List<TicketSummary> sorted = hourTickets.get(Integer.valueOf(hour));
            // Sorting puts the earliest ticket first, so the merged entry takes its start time,
            // group and id from that ticket.
            sorted.sort(TICKETS_AGE);
            final TicketSummary first = sorted.get(0);

            // Single ticket
            if (sorted.size() == 1) {
              // For access logs, a lone ticket is rewrapped with the hour title and a size of 1,
              // keeping its counts and end time. Other logs keep the original ticket as it is.
              if (this.accessLogs) {
                final String title = hour + ":00 - " + (hour + 1) + ":00 : 1 ticket";
                final TicketSummary hourTicket = new TicketSummary(first.id, first.started, title, first.groupId, first.groupName, first.username, 1);
                hourTicket.infos   = first.infos;
                hourTicket.errors  = first.errors;
                hourTicket.warnings = first.warnings;
                hourTicket.endedToday = first.endedToday;
                hourTicket.ended = first.ended;
                newGroupTickets.add(hourTicket);
              } else {
                newGroupTickets.add(first);
              }
              continue;
            }
            // Builds the merged id from the first and last ticket ids in start order, for example
            // "12.57", with a title such as "9:00 - 10:00 : 3 tickets".
            final String id = first.id + "." + sorted.get(sorted.size() - 1).id;
            final String title = hour + ":00 - " + (hour + 1) + ":00 : " +sorted.size()+" tickets";
            // The merged entry has no author, and its size is the number of tickets in the hour
            // rather than the number of events.
            final TicketSummary hourTicket = new TicketSummary(id, first.started, title, first.groupId, first.groupName, null, sorted.size());
            hourTicket.startedToday = first.startedToday;
            // Info, warning and error counts are summed. ended and endedToday come from the last
            // ticket in start order, which is not necessarily the one that ended latest.
            for (final TicketSummary t : sorted) {
              hourTicket.infos  += t.infos;
              hourTicket.errors  += t.errors;
              hourTicket.warnings += t.warnings;
              hourTicket.endedToday = t.endedToday;
              hourTicket.ended = t.ended;
            }
            newGroupTickets.add(hourTicket);
          }
          // Resort by time
          newGroupTickets.sort(TICKETS_AGE);
          // The result is sorted by start time because the hour buckets were read in HashMap
          // order.
          grouped.put(entry.getKey(), newGroupTickets);

        } else {
          // Groups at or below the limit are kept unchanged when grouping is not forced.
          grouped.put(entry.getKey(), groupTickets);
        }
      }
      this.tickets = grouped;
    }
  }

  /**
   * @return The file where this is stored.
   */
  public File getSummaryFile() {
    // Names the file from the calendar-date form of date, inside the summary directory.
    final String iso = ISO8601.CALENDAR_DATE.format(this.date.getTime());
    return getSummaryFile(this.directory, iso);
  }

  /**
   * Never replaces a summary file that already exists.
   */
  public void save() throws IOException {
    save(false);
  }

  /**
   * Writes the current tickets as UTF-8 XML. Only the FileOutputStream is closed by
   * try-with-resources, so the XML writer is flushed first to push buffered text into the stream
   * before it closes.
   */
  public void save(final boolean overwrite) throws IOException {
    final File summary = getSummaryFile();
    if (!summary.exists() || overwrite) {
      try (final FileOutputStream os = new FileOutputStream(summary)) {
        final OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        final XMLWriter xml = new XMLWriterImpl(writer, true);
        toXML(xml);
        xml.flush();
      }
    }
  }

  /**
   * Used both for saving and for checking whether build() can reuse an earlier summary.
   */
  public static File getSummaryFile(final File directory, final String date) {
    return new File(directory, "summary-"+date+".xml");
  }

  /**
   * Converts epoch milliseconds to an hour from 0 to 23 in the JVM default zone. Both hour
   * grouping and the hour attribute written in ticket XML use it.
   */
  private static int hourFromTimestamp(final long timestamp) {
    final LocalDateTime datetime = LocalDateTime.ofInstant(new Date(timestamp).toInstant(), ZoneId.systemDefault());
    return datetime.getHour();
  }

  /**
   * Create a ticket summary for a particular group.
   */
  private static class TicketSummary implements XMLWritable, Comparable<TicketSummary> {

    private final String id;
    private final long started;
    private final @Nullable Long groupId;
    private final @Nullable String groupName;
    private final String title;
    private @Nullable String username;
    private long ended;

    private int errors = 0;

    private int warnings = 0;

    private int infos = 0;

    private int size;

    private boolean startedToday = false;

    private boolean endedToday = false;

    /**
     * ended starts equal to started, so the duration is 0 until a later event updates it. All
     * counters start at 0.
     */
    public TicketSummary(final String id, final long started, final String title,
        final @Nullable Long groupId, final @Nullable String groupName, final @Nullable String username, final int size) {
      this.id = id;
      this.title = title;
      this.started = started;
      this.ended = started;
      this.groupId = groupId;
      this.groupName = groupName;
      this.username = username;
      this.size = size;
    }

    @Override
    public void toXML(final XMLWriter xml) throws IOException {
      // start="false" and complete="false" are written only when the matching flag is false.
      // SummaryParser reads a missing attribute as true, so the flags survive a save and reload.
      xml.openElement("ticket");
      xml.attribute("id", this.id);
      xml.attribute("title", this.title);
      xml.attribute("infos",    Integer.toString(this.infos));
      xml.attribute("warnings", Integer.toString(this.warnings));
      xml.attribute("errors",   Integer.toString(this.errors));
      xml.attribute("started", ISO8601.format(this.started, ISO8601.DATETIME));
      xml.attribute("ended",   ISO8601.format(this.ended, ISO8601.DATETIME));
      // Duration is in milliseconds, the difference of the two epoch timestamps.
      xml.attribute("duration", Long.toString(this.ended - this.started));
      xml.attribute("size", this.size);
      xml.attribute("hour", hourFromTimestamp(this.started));
      if (this.username != null) xml.attribute("author", this.username);
      if (this.groupId != null) xml.attribute("gid", this.groupId.toString());
      if (this.groupName != null) xml.attribute("gname", this.groupName);
      if (!this.startedToday) {
        xml.attribute("start", "false");
      }
      if (!this.endedToday) {
        xml.attribute("complete", "false");
      }
      xml.closeElement();
    }

    @Override
    public int compareTo(final TicketSummary o) {
      // Gives the natural order used by Collections.sort in both handlers: earliest start first,
      // by the sign of the difference.
      final long c = this.started - o.started;
      return c > 0 ? 1 : c < 0 ? -1 : 0;
    }

    public @Nullable Long getGroupId() {
      return this.groupId;
    }

    public @Nullable String getGroupName() {
      return this.groupName;
    }
  }

  /**
   * Find all the tickets found in a directory.
   */
  private static class SummaryCollector extends DefaultHandler {

    /**
     * When true, the group filter is compared with the event's groupid attribute; otherwise it is
     * compared with the group name.
     */
    private final boolean isGroupID;

    /**
     * Set when the current event contains a job of type FAIL, or after an ERROR has been counted.
     * While set, an ERROR level is not counted. It is cleared at the end of each processed event.
     */
    private boolean inFail = false;

    /**
     * Set once the ticket equal to to has completed. From then on inRange is switched off after
     * each event.
     */
    private boolean lastInRange = false;

    /**
     * Starts true when no range is given, so every event is eligible.
     */
    private boolean inRange;

    private final @Nullable String  group;

    private final @Nullable String  from;

    private final @Nullable String  to;

    /**
     * A list of methods that will be accepted or all of them if empty.
     */
    private final List<String> methods;

    /**
     * A list of permissions that will be accepted or all of them if empty.
     */
    private final List<String> permissions;

    private final int hour;

    private final boolean accessLogs;

    private final GroupBy groupBy;

    /**
     * Groups tickets by group id, or under 0 for access logs not grouped by GROUP. Each list is
     * re-sorted by start time on every insertion.
     */
    private final Map<Long, List<TicketSummary>> data = new HashMap<>();

    /**
     * Keyed by the ticket key, including any group or hour suffix, so repeated events update one
     * summary. Because the collector is shared, this also spans all of the day's files.
     */
    private final Map<String, TicketSummary> tickets = new HashMap<>();

    /**
     * Holds tickets that were started in range but have not completed. Their events are still
     * counted after the range ends.
     */
    private final Collection<String> openTickets = new ArrayList<>();

    /**
     * Holds the attributes of the event being read. It is null outside an event, or when an access
     * check rejected the event.
     */
    private @Nullable Map<String, String> eventAttributes = null;

    public SummaryCollector(@Nullable final String group, final @Nullable String from, final @Nullable String to, final int hour, final boolean accessLogs,
        final List<String> permissions, final List<String> methods, final GroupBy by) {
      super();
      this.group = group;
      this.isGroupID = false;
      this.from = from;
      this.to = to;
      this.hour = hour;
      this.accessLogs = accessLogs;
      this.permissions = permissions;
      this.methods = methods;
      this.groupBy = by;
      // With no range, collection is active from the first event.
      this.inRange = this.from == null && this.to == null;
    }

    public SummaryCollector(final @Nullable Long group, final @Nullable String from, final @Nullable String to, final int hour, final boolean accessLogs,
        final List<String> permissions, final List<String> methods, final GroupBy by) {
      super();
      // The id is kept as a string so it can be compared directly with the raw groupid attribute.
      this.group = group != null ? group.toString() : null;
      this.isGroupID = true;
      this.from = from;
      this.to = to;
      this.hour = hour;
      this.accessLogs = accessLogs;
      this.permissions = permissions;
      this.methods = methods;
      this.groupBy = by;
      this.inRange = this.from == null && this.to == null;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
      // Elements are read while in range, while any ticket is still open, or before any ticket has
      // been collected, so the from ticket can still be found. After the range ends and every open
      // ticket has closed, the remaining elements are skipped.
      if (this.inRange || !this.openTickets.isEmpty() || this.tickets.isEmpty()) {
        if ("event".equals(localName) || "event".equals(qName)) {
          this.eventAttributes = new HashMap<>();
          for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are keyed by qName because the parser is not namespace-aware.
            this.eventAttributes.put(attributes.getQName(i), attributes.getValue(i));
          }
        } else if ("job".equals(localName) || "job".equals(qName)) {
          if ("FAIL".equals(attributes.getValue("type"))) {
            this.inFail = true;
          }
        } else if ("access".equals(localName) || "access".equals(qName)) {
          // The event is dropped when a non-empty list lacks the lower-cased permission or method.
          // A missing attribute passes. This only works when access comes after the event start
          // tag, since the event start is what creates eventAttributes.
          final String permission = attributes.getValue("permission");
          final String method = attributes.getValue("method");
          if ((!this.permissions.isEmpty() && permission != null && !this.permissions.contains(permission.toLowerCase())) ||
              (!this.methods.isEmpty() && method != null && !this.methods.contains(method.toLowerCase()))) {
            this.eventAttributes = null;
          }
        }
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      if (this.inRange || !this.openTickets.isEmpty() || this.tickets.isEmpty()) {
        if (("event".equals(localName) || "event".equals(qName)) && this.eventAttributes != null) {
          final String level   = this.eventAttributes.get("level");
          final String groupName = this.eventAttributes.get("group");
          final String groupId  = this.eventAttributes.get("groupid");
          String ticket  = this.eventAttributes.get("ticket");
          final String timestamp = this.eventAttributes.get("timestamp");
          final String username = this.eventAttributes.get("username");
          final String type = this.eventAttributes.get("type");
          // Events without a ticket or timestamp are ignored. The timestamp is epoch milliseconds,
          // and a non-numeric value throws NumberFormatException.
          if (ticket == null || timestamp == null) return;
          final long datetime = Long.parseLong(timestamp);
          int hour = -1;
          // The ticket key gets a suffix. For example, ticket "42" in group 7 becomes "42-7" with
          // GROUP, and an access event at 14:xx becomes "42-14". from and to must match these
          // suffixed keys.
          if (this.groupBy == GroupBy.GROUP) {
            ticket += "-" + (groupId != null ? groupId : "0");
          } else if (this.accessLogs) {
            hour = hourFromTimestamp(datetime);
            ticket += "-" + hour;
          }
          String group =  this.isGroupID ? groupId : groupName;
          // Only an all-digit groupid is parsed. Anything else, such as "-3", "abc" or a missing
          // value, gives 0.
          final Long groupID = groupId != null && groupId.matches("^\\d+$") ? Long.parseLong(groupId) : 0L;
          if (group == null) {
            // Put these in the group 0
            group = "0";
          }

          // not yet found the right ticket
          if (!this.inRange && ticket.equals(this.from)) {
            this.inRange = true;
          }
          // When an hour filter is set, it decides inRange again on every event, overriding the
          // from/to state.
          if (this.hour > -1) {
            this.inRange = hour == this.hour;
          }
          // The group filter is skipped for access logs unless they are grouped by GROUP. Events
          // for tickets that are already open are accepted even outside the range.
          if ((this.inRange || this.openTickets.contains(ticket)) && ((this.accessLogs && this.groupBy != GroupBy.GROUP) || this.group == null || group.equals(this.group)) ) {
            TicketSummary summary = this.tickets.get(ticket);
            if (summary == null) {
              String title = this.eventAttributes.get("title");
              if (title == null) {
                title = "[Untitled #"+ticket+"]";
              }
              summary = new TicketSummary(ticket, datetime, title, groupID, groupName, username, 0);
              this.tickets.put(ticket, summary);
              // A new summary is added under key 0 for access logs, and under the numeric group id
              // otherwise.
              final List<TicketSummary> list = this.data.computeIfAbsent((this.accessLogs && this.groupBy != GroupBy.GROUP) ? 0L : groupID, k -> new ArrayList<>());
              list.add(summary);
              Collections.sort(list);
              this.openTickets.add(ticket);
            }
            // The first non-empty username seen for a ticket is the one kept.
            if (Strings.isEmpty(summary.username) && !Strings.isEmpty(username)) {
              summary.username = username;
            }
            // size counts the events folded into this ticket.
            summary.size++;
            if ("INFO".equals(level)) {
              summary.infos++;
            } else if ("WARN".equals(level)) {
              summary.warnings++;
            } else if ("ERROR".equals(level) && !this.inFail) {
              summary.errors++;

              // to prevent the close event from counting the error twice
              this.inFail = true;
            }
            summary.ended = datetime;
            if ("start".equals(type)) {
              summary.startedToday = true;
            }
            // For access logs every event closes its ticket, so each access ticket is complete
            // after its first event.
            if ("complete".equals(type) || this.accessLogs) {
              this.openTickets.remove(ticket);
              summary.endedToday = true;
              // When the to ticket completes, the range ends after this event, except for access
              // logs with an hour filter, where the hour alone decides.
              if (ticket.equals(this.to) && (!this.accessLogs || this.hour == -1)) {
                this.lastInRange = true;
              }
            }
          }
          // Resets the per-event state, so the next event starts with no attributes and no FAIL
          // flag.
          this.eventAttributes = null;
          this.inFail = false;
          if (this.lastInRange) {
            this.inRange = false;
          }
        }
      }
    }

    public Map<Long, List<TicketSummary>> getData() {
      return this.data;
    }

    public Map<String, TicketSummary> getTickets() {
      return this.tickets;
    }
  }

  /**
   * Parse a previously generated summary.
   */
  private static class SummaryParser extends DefaultHandler {

    private final boolean isGroupID;

    private boolean inRange;

    private @Nullable Long currentGroupID = null;

    private @Nullable String currentGroupName = null;

    private final @Nullable String group;

    private final @Nullable String from;

    private final @Nullable String to;

    private final Map<Long, List<TicketSummary>> data = new HashMap<>();

    public SummaryParser(@Nullable final String group, @Nullable final String from, @Nullable final String to) {
      super();
      this.group = group;
      this.isGroupID = false;
      this.from = from;
      this.to = to;
      this.inRange = this.from == null && this.to == null;
    }

    public SummaryParser(final @Nullable Long group, final @Nullable String from, final @Nullable String to) {
      super();
      this.group = group != null ? group.toString() : null;
      this.isGroupID = true;
      this.from = from;
      this.to = to;
      this.inRange = this.from == null && this.to == null;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
      // Elements are read while in range, or before any ticket has been collected, so the from
      // ticket can be reached.
      if (this.inRange || this.data.isEmpty()) {
        if ("group".equals(localName) || "group".equals(qName)) {
          this.currentGroupName = attributes.getValue("name");
          final String id = attributes.getValue("id");
          // A missing or non-numeric id gives -1; negative ids are accepted. An access element
          // instead sets the current group to 0.
          this.currentGroupID = id != null && id.matches("^-?\\d+$") ? Long.parseLong(id) : -1;
        } else if ("access".equals(localName) || "access".equals(qName)) {
          // Must be group 0
          this.currentGroupID = Long.valueOf(0);
        } else if("ticket".equals(localName) || "ticket".equals(qName)) {

          // Skip if a different group
          if (this.group != null) {
            // Tickets outside the requested group are skipped. With no group filter, tickets seen
            // before any group or access element are skipped too.
            if (this.isGroupID && this.currentGroupID != null && !this.group.equals(this.currentGroupID.toString())) return;
            if (!this.isGroupID &&!this.group.equals(this.currentGroupName)) return;
          } else if (this.currentGroupID == null) return;

          final String id = attributes.getValue("id");
          final String title = attributes.getValue("title");
          final String username = attributes.getValue("author");
          final String infos    = attributes.getValue("infos");
          final String warnings = attributes.getValue("warnings");
          final String errors   = attributes.getValue("errors");
          final String started  = attributes.getValue("started");
          final String ended    = attributes.getValue("ended");

          final String gid  = attributes.getValue("gid");
          final String gname = attributes.getValue("gname");

          final String size = attributes.getValue("size");

          // Tickets without an id or start time are ignored.
          if (id == null || started == null) return;

          long startedTime = 0;
          try {
            // An unparsable start date leaves startedTime at 0 and is only logged.
            startedTime = ISO8601.parseAuto(started).getTime();
          } catch (ParseException ex) {
            LOGGER.warn("Invalid started date {} for ticket {}", started, id, ex);
          }

          // not yet found the right ticket
          if (!this.inRange && id.equals(this.from)) {
            this.inRange = true;
          }
          // Only tickets from the from ticket up to the to ticket are kept, and to is included.
          if (this.inRange) {

            final List<TicketSummary> list = this.data.computeIfAbsent(this.currentGroupID, k -> new ArrayList<>());
            // gid is parsed as an int and widened, so a non-numeric value throws
            // NumberFormatException. A missing size becomes -1.
            final TicketSummary summary = new TicketSummary(
                id, startedTime, title,
                gid == null ? this.currentGroupID.longValue() : (long) Integer.parseInt(gid, 10),
                    gname == null ? this.currentGroupName : gname,
                        username,
                        size == null ? -1 : Integer.parseInt(size));
            if (infos    != null) summary.infos    = Integer.parseInt(infos);
            if (warnings != null) summary.warnings = Integer.parseInt(warnings);
            if (errors   != null) summary.errors   = Integer.parseInt(errors);
            if (ended    != null) {
              try {
                summary.ended    = ISO8601.parseAuto(ended).getTime();
              } catch (ParseException ex) {
                LOGGER.warn("Invalid ended date {} for ticket {}", ended, id, ex);
              }
            }
            // A missing start or complete attribute counts as true, which matches toXML writing
            // them only when false.
            summary.startedToday = !"false".equals(attributes.getValue("start"));
            summary.endedToday = !"false".equals(attributes.getValue("complete"));

            list.add(summary);
            Collections.sort(list);

            if (id.equals(this.to)) {
              this.inRange = false;
            }
          }
        }
      }
    }

    public Map<Long, List<TicketSummary>> getData() {
      return this.data;
    }
  }

  /**
   * Parse a previously generated summary for a group.
   *
   * @param summaryFile The file to parse
   * @param id   The group ID
   * @param group    The group name
   * @param from     The ticket range
   * @param to       The ticket range
   *
   * @return A map containing the summary of the tickets found.
   *
   * @throws XLogException If the ticket cannot be read.
   */
  private static Map<Long, List<TicketSummary>> parseSummary(final File summaryFile, @Nullable final Long id, final String group, final String from, final String to) throws XLogException {
    // The group id, when given, takes precedence over the group name.
    final SummaryParser collector = id != null ? new SummaryParser(id, from, to) : new SummaryParser(group, from, to);
    try {
      final SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      // Because the factory is not namespace-aware, localName may be empty, which is why each
      // handler also checks qName.
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      XLogs.parse(summaryFile, factory.newSAXParser(), collector);

    } catch (final SAXException | ParserConfigurationException | IOException ex) {
      LOGGER.error("Unable to generate log summary for {}", summaryFile.getName(), ex);
      throw new XLogException(ex);
    }

    return collector.getData();
  }

  /**
   * Generate a summary of group parse.
   *
   * @param directory The directory where to get the xlog files
   * @param date      The date to load the files from
   * @param id        The group ID
   * @param from      The ticket range
   * @param to        The ticket range
   * @param accessLogs Whether summary is created for access logs
   * @param permissions Permissions accepted
   * @param methods Methods accepted
   * @param groupBy The way to group logs by
   *
   * @return A map containing the summary of the tickets found.
   *
   * @throws XLogException If the ticket cannot be read.
   */
  private static Map<Long, List<TicketSummary>> build(final File directory, final Date date, @Nullable final Long id,
      final String group, final int hour, final String from, final String to, final boolean accessLogs,
      final List<String> permissions, final List<String> methods, final GroupBy groupBy) throws XLogException {

    // listFiles returns null when the directory cannot be read or is not a directory, and that
    // becomes an IllegalStateException.
    final DailyLogFileFilter filter = new DailyLogFileFilter(date, ".xlog");
    final File[] xlogs = directory.listFiles(filter);
    if (xlogs == null) throw new IllegalStateException("Unable to list file in log directory!");

    // sort them
    Arrays.sort(xlogs, FILE_AGE);

    // Build summaries
    final SummaryCollector collector = id != null ?
        new SummaryCollector(id, from, to, hour, accessLogs, permissions, methods, groupBy) :
        new SummaryCollector(group, from, to, hour, accessLogs, permissions, methods, groupBy);
    try {
      final SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      final SAXParser parser = factory.newSAXParser();

      // Files are read oldest first with one parser and one collector. A ticket opened in one file
      // can therefore be completed and counted in a later file.
      for (final File xlog : xlogs) {
        try {
          XLogs.parse(xlog, parser, collector);
        } catch (final SAXException | IOException ex) {
          LOGGER.error("Error generating log summary for {}", xlog.getName(), ex);
          // The first file that fails to parse stops the loop. The data collected so far is
          // returned with an error entry added.
          return logError(xlog, collector);
        }
      }
    } catch (final SAXException | ParserConfigurationException ex) {
      // Unrecoverable error with parser
      LOGGER.error("Unable to generate log summary", ex);
      throw new XLogException(ex);
    }
    return collector.getData();
  }

  /**
   * Generate an empty summary including error count
   *
   * @param xlog      The xlog file being parsed
   * @param collector The collector with previous data
   *
   * @return The generated, error filled summary
   */
  private static Map<Long, List<TicketSummary>> logError(final File xlog, final SummaryCollector collector) {
    final Map<Long, List<TicketSummary>> errorData = collector.getData();
    // The error entry uses id "0", the failing file's modification time and one error. It is
    // stored under group key -1, so toXML writes it as its own group without id or name.
    final TicketSummary summary = new TicketSummary("0", xlog.lastModified(), "Error reading logs", null, null, null, 1);
    summary.errors++;
    final List<TicketSummary> list = errorData.computeIfAbsent(Long.valueOf(-1), k -> new ArrayList<>());
    list.add(summary);
    return errorData;
  }

}
