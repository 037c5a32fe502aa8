package com.obvavik.base.mail;

import com.obvavik.base.logback.MailEvent;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.obvavik.xmlwriter.XMLWriter;

/**
 *
 * A singleton pattern responsible for writing to an email log file.
 *
 */
public class MailLogger extends XLoggerAdaptor {

  /**
   * Singleton pattern for this class.
   */
  private static final MailLogger SINGLETON = new MailLogger();

  /**
   * The maximum number of addresses to display.
   */
  private static final int MAX_ADDRESSES = 10;

  /**
   * Number of bounces for each recipient address.
   */
  private static final Map<String, Integer> bouncesTo = new ConcurrentHashMap<>();

  /**
   * Number of bounces for each sender address.
   */
  private static final Map<String, Integer> bouncesFrom = new ConcurrentHashMap<>();

  /**
   * Total number of bounces.
   */
  private static final AtomicInteger totalBounces = new AtomicInteger(0);

  /**
   * Creates a mail logger with the name "Mail".
   */
  private MailLogger() {
    super("Mail");
  }

  /**
   * @return The singleton instance of the mail logger.
   */
  public static MailLogger getInstance() {
    return SINGLETON;
  }

  /**
   * Logs an information event for an email.
   *
   * @param event The mail event.
   */
  public static void logInfo(MailEvent event) {
    if (event == null) return;
    SINGLETON.info(event);
  }

  /**
   * Logs an error event for an email.
   *
   * @param event The mail event.
   */
  public static void logError(MailEvent event) {
    if (event == null) return;
    SINGLETON.error(event);
  }

  /**
   * Logs a warning event for an email.
   *
   * @param event The mail event.
   */
  public static void logWarn(MailEvent event) {
    if (event == null) return;
    SINGLETON.warn(event);
  }

  /**
   * Records a bounce; new addresses are only counted while the maps are below their size limit.
   *
   * @param from The sender address.
   * @param to   The recipient address.
   */
  public static void bounce(String from, String to) {
    if (Strings.isEmpty(from)) return;
    totalBounces.getAndAdd(1);

    Integer count = bouncesTo.get(to);
    if (count != null) {
      bouncesTo.put(to, count.intValue() + 1);
    } else if (bouncesTo.size() <= MAX_ADDRESSES + 100) {
      bouncesTo.put(to, 1);
    }

    count = bouncesFrom.get(from);
    if (count != null) {
      bouncesFrom.put(from, count.intValue() + 1);
    } else if (bouncesFrom.size() <= MAX_ADDRESSES + 100) {
      bouncesFrom.put(from, 1);
    }
  }

  /**
   * Writes the addresses with the most bounces as XML.
   *
   * @param xml The XML writer.
   *
   * @throws IOException If thrown by the XML writer.
   */
  public static void logBounces(XMLWriter xml) throws IOException {
    logBounces(bouncesTo, "to", xml);
    logBounces(bouncesFrom, "from", xml);
  }

  private static void logBounces(Map<String, Integer> bounces, String type, XMLWriter xml) throws IOException {
    List<Map.Entry<String, Integer>> list = new ArrayList<>(bounces.entrySet());
    int s = list.size();
    if (s > 0) {
      xml.openElement("bounces");
      xml.attribute("type", type);
      xml.attribute("total", totalBounces.get());
      // Log the top bouncing emails
      list.sort(Map.Entry.comparingByValue());
      for (int i = s -1 ; i >= 0 && i >= s - MAX_ADDRESSES; i--) {
        Map.Entry<String, Integer> e = list.get(i);
        xml.openElement("bounce");
        xml.attribute("address", e.getKey());
        xml.attribute("count", e.getValue().intValue());
        xml.closeElement();
      }
      xml.closeElement();
    }
  }

}
