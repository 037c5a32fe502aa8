package com.obvavik.base.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFileNamingAndTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.LoggerFactory;

/**
 * Test set-up of the logs: the shipped logback configuration on empty log folders of the test web-app.
 */
@NonNullByDefault
public final class TestLogs {

  private TestLogs() {
  }

  /**
   * Empties the log folders and loads the shipped logback configuration.
   *
   * @throws IOException if the logs can't be removed
   */
  public static void start() throws IOException {
    TestWebapp.setup();
    // Stopping the context first closes the appenders, so the files below are not held open while
    // they are deleted.
    context().stop();
    Path logs = Location.getFolder().toPath();
    if (Files.exists(logs)) {
      try (Stream<Path> files = Files.walk(logs)) {
        // Only files are removed: the folders stay, and a file that fails to delete is left in
        // place.
        files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
      }
    }
    // A missing configuration fails the set-up rather than letting the tests run on logback's
    // defaults.
    if (!XLogConfigurator.reload("logback-obvavik.xml")) throw new IllegalStateException("No logback configuration");
  }

  /**
   * Closes the log files and goes back to logback's default configuration.
   *
   * @throws JoranException if the default configuration fails
   */
  public static void stop() throws JoranException {
    LoggerContext context = context();
    context.stop();
    // Goes back to logback's default configuration, so later tests stop writing to the shipped
    // appenders.
    new ContextInitializer(context).autoConfig();
  }

  /**
   * Has logback roll the file of an appender over before the event logged, as when the file is full.
   *
   * @param appender The name of the appender
   * @param log      Logs the event
   * @throws InterruptedException if interrupted
   */
  public static void rolled(String appender, Runnable log) throws InterruptedException {
    LoggerContext context = context();
    // Takes the first logger that has an appender of that name; it fails if there is none, or if
    // that appender is not a rolling one.
    RollingFileAppender<?> rolling = context.getLoggerList().stream()
        .map(l -> (RollingFileAppender<?>) l.getAppender(appender)).filter(a -> a != null).findFirst().orElseThrow();
    TimeBasedRollingPolicy<?> policy = (TimeBasedRollingPolicy<?>) rolling.getRollingPolicy();
    var trigger = (SizeAndTimeBasedFileNamingAndTriggeringPolicy<?>) policy.getTimeBasedFileNamingAndTriggeringPolicy();
    // Lists the folder before the event, so the count afterwards shows whether exactly one file
    // was added.
    String[] files = new File(rolling.getFile()).getParentFile().list();
    Thread.sleep(10);
    // A limit of one byte makes the next event roll the current file over.
    trigger.setMaxFileSize(new FileSize(1));
    log.run();
    // Puts a 10MB limit back, so the events that follow stay in the current file.
    trigger.setMaxFileSize(FileSize.valueOf("10MB"));
    if (files == null || new File(rolling.getFile()).getParentFile().list().length != files.length + 1)
      throw new IllegalStateException("Not rolled over: " + appender);
  }

  /**
   * @param folder A log folder
   * @return The content of the files in the folder, oldest first
   * @throws IOException if a file can't be read
   */
  public static String read(File folder) throws IOException {
    StringBuilder all = new StringBuilder();
    File[] files = folder.listFiles();
    if (files == null) throw new IOException("No folder " + folder);
    // Sorting by modification time puts rolled files before the current one, so the content reads
    // in logging order.
    Stream.of(files).sorted(Comparator.comparingLong(File::lastModified)).forEach(f -> {
      try {
        all.append(Files.readString(f.toPath(), StandardCharsets.UTF_8));
      } catch (IOException ex) {
        // The lambda can't throw a checked exception, so it is wrapped.
        throw new IllegalStateException(ex);
      }
    });
    return all.toString();
  }

  /**
   * @param writable An object written as XML
   * @return The XML it writes
   * @throws IOException if thrown by the object
   */
  public static String xml(XMLWritable writable) throws IOException {
    StringWriter out = new StringWriter();
    XMLWriterImpl xml = new XMLWriterImpl(out);
    writable.toXML(xml);
    // Flushes the writer before the buffer is read, or the end of the XML could be missing.
    xml.flush();
    return out.toString();
  }

  private static LoggerContext context() {
    return (LoggerContext) LoggerFactory.getILoggerFactory();
  }

}
