package com.obvavik.base.security;

import com.obvavik.base.logback.SecurityLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple class for performing ClamAV virus scans using a connection to a clamd instance.
 *
 */
public final class ClamAVClient implements MalwareScanner {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClamAVClient.class);

  /**
   * The size of a chunk sent to clamd.
   */
  private static final int CHUNK_SIZE = 2048;

  /**
   * Timeout to use when attempting to connect.
   */
  private static final int CONNECTION_TIMEOUT_MS = 2000;

  /**
   * Timeout to use when attempting to read.
   */
  private static final int READ_TIMEOUT_MS = 300000;

  /**
   * The default port for clamd instances.
   */
  public static final int DEFAULT_PORT = 3310;

  /**
   * The hostname of the clamd instance.
   */
  private final String hostname;

  /**
   * The port of the clamd instance.
   */
  private final int port;

  /**
   * Commands sent to clamd.
   */
  public enum Command {

    INSTREAM,

    PING,

    VERSION,

    STATS;

    byte[] toBytes() {
      return ("z" + name() + "\0").getBytes();
    }
  }

  /**
   * A simple class for performing ClamAV virus scans using a connection to a clamd instance.
   *
   * <p>By default, the port used is {@value DEFAULT_PORT}.
   *
   * @param hostname The hostname for the clamd instance.
   */
  public ClamAVClient(String hostname) {
    this.hostname = hostname;
    this.port = DEFAULT_PORT;
  }

  /**
   * A simple class for performing ClamAV virus scans using a connection to a clamd instance.
   *
   * @param hostname The hostname for the clamd instance.
   * @param port     The port for the clamd instance.
   */
  public ClamAVClient(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  /**
   * Perform the {@link #ping()} command to see if it responds.
   */
  @Override public boolean isAvailable() {
    return ping();
  }

  /**
   * Performs a scan of the specified stream.
   *
   * @param input an InputStream for the file to scan.
   * @return the result of the scan parsed from the reply from clamd.
   *
   * @throws IOException if an I/O exception occurs while reading the file.
   */
  @Override
  public ScanResult scan(InputStream input) throws IOException {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(hostname, port), CONNECTION_TIMEOUT_MS);
      socket.setSoTimeout(READ_TIMEOUT_MS);
      try (OutputStream outStream = new BufferedOutputStream(socket.getOutputStream())) {
        outStream.write(Command.INSTREAM.toBytes());
        outStream.flush();
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream inStream = socket.getInputStream()) {
          int read = input.read(buffer);
          while (read >= 0) {
            byte[] chunkSize = ByteBuffer.allocate(4).putInt(read).array();
            outStream.write(chunkSize);
            outStream.write(buffer, 0, read);
            if (inStream.available() > 0) {
              // something went wrong, clamd is trying to reply.
              byte[] reply = inStream.readAllBytes();
              throw new IOException(
                  "Scan error, Reply from server: " + new String(reply, StandardCharsets.UTF_8));
            }
            read = input.read(buffer);
          }
          // null-terminate transmission
          outStream.write(new byte[] {0, 0, 0, 0});
          outStream.flush();
          return parseResults(new String(inStream.readAllBytes()).trim());
        }
      }
    }
  }

  private ScanResult parseResults(@Nullable String result) {
    if (result == null || result.isEmpty()) {
      return new ScanResult(ScanResult.Status.ERROR, "");
    }
    if ("stream: OK".equals(result)) {
      return new ScanResult(ScanResult.Status.OK, result);
    }
    if (result.endsWith("FOUND")) {
      String signature = result.substring("stream:".length(), result.lastIndexOf("FOUND") - 1).trim();
      return new ScanResult(ScanResult.Status.VIRUS_FOUND, result, signature);
    }
    if (result.endsWith("ERROR")) {
      return new ScanResult(ScanResult.Status.ERROR, result);
    }
    return new ScanResult(ScanResult.Status.VIRUS_FOUND, result);
  }

  /**
   * Sends the PING command to ensure the clamd instance is up and running properly.
   *
   * @return {@code true} if clamd replied with PONG; {@code false} otherwise or on error.
   */
  public boolean ping() {
    try {
      String result = sendCommand(Command.PING);
      return result.trim().equalsIgnoreCase("PONG");
    } catch (Exception ex) {
      SecurityLog.warn(SecurityLog.EventType.OTHER, "Unable to ping ClamAV: {}", ex.getMessage());
    }
    return false;
  }

  /**
   * Returns the version string of the ClamAV instance.
   *
   * @return the version string.
   *
   * @throws IOException if an I/O exception occurs while reading the response.
   */
  public String version() throws IOException {
    String response = sendCommand(Command.VERSION);
    return response.trim();
  }

  /**
   * Returns ClamAV statistics
   *
   * @return ClamAV statistics
   *
   * @throws IOException if an I/O exception occurs while reading the response.
   */
  public String stats() throws IOException {
    String response = sendCommand(Command.STATS);
    return response.trim();
  }

  private String sendCommand(Command command) throws IOException {
    StringWriter response = new StringWriter();
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(hostname, port), CONNECTION_TIMEOUT_MS);
      socket.setSoTimeout(READ_TIMEOUT_MS);
      try (DataOutputStream dos = new DataOutputStream(socket.getOutputStream())) {
        dos.write(command.toBytes());
        dos.flush();
        InputStream is = socket.getInputStream();
        int read = CHUNK_SIZE;
        byte[] buffer = new byte[CHUNK_SIZE];
        while (read == CHUNK_SIZE) {
          try {
            read = is.read(buffer);
          } catch (IOException ex) {
            LOGGER.error("Error reading result from socket", ex);
            break;
          }
          // end of stream
          if (read < 0) break;
          response.write(new String(buffer, 0, read));
        }
      }
    }
    return response.toString();
  }
}
