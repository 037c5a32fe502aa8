/*
 * Runs malware scans through the client that SecurityUtils.getMalwareClient builds from the
 * malwareHost and malwarePort globals. Setup points malwareHost at localhost, and reset clears
 * both globals. Each test first checks whether clamd answers and, through assumeTrue, is skipped
 * when it does not, so the class passes without a running scanner. clamdCommandsAndFailures
 * changes the globals in mid-test and asks for a new client after each change, which shows that
 * getMalwareClient reads the settings on every call.
 */
package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvavik.base.TestWebapp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Malware scanning with the clamd that <code>.ci/run</code> starts on localhost:3310 with the EICAR signature.
 */
class ClamAVClientTest {

  /** The EICAR anti-virus test file, in two parts so that this class is not flagged itself. */
  private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!$H+H*";

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
    // Only the host is set here; the port is left unset, and the class comment names 3310 as the
    // port where clamd listens.
    TestWebapp.setGlobal("malwareHost", "localhost");
  }

  @AfterAll
  static void reset() throws Exception {
    TestWebapp.setGlobal("malwareHost", null);
    TestWebapp.setGlobal("malwarePort", null);
  }

  @Test
  void scanStreams() throws Exception {
    MalwareScanner scanner = SecurityUtils.getMalwareClient();
    // assumeTrue ends the test as skipped, not failed, when clamd is unreachable.
    assumeTrue(scanner.isAvailable(), "clamd is not running on localhost:3310");
    ScanResult clean = scanner.scan(new ByteArrayInputStream("Hello, world".getBytes(StandardCharsets.UTF_8)));
    assertEquals(ScanResult.Status.OK, clean.getStatus());
    // A clean scan carries no signature, while an infected one names it; getOutput serves as the
    // failure message.
    assertNull(clean.getSignature());
    ScanResult infected = scanner.scan(new ByteArrayInputStream(EICAR.getBytes(StandardCharsets.US_ASCII)));
    assertEquals(ScanResult.Status.VIRUS_FOUND, infected.getStatus());
    assertTrue(infected.getSignature().startsWith("Eicar-Test-Signature"), infected.getOutput());
  }

  @Test
  void clamdCommandsAndFailures() throws Exception {
    // The cast gives access to ping, version and stats on ClamAVClient; it throws if
    // getMalwareClient returns another kind of scanner.
    ClamAVClient client = (ClamAVClient) SecurityUtils.getMalwareClient();
    assumeTrue(client.ping(), "clamd is not running on localhost:3310");
    assertTrue(client.version().startsWith("ClamAV "), client.version());
    assertTrue(client.stats().contains("POOLS"), client.stats());
    // several chunks
    byte[] big = new byte[10000];
    Arrays.fill(big, (byte) 'a');
    assertEquals(ScanResult.Status.OK, client.scan(new ByteArrayInputStream(big)).getStatus());
    // no scanner when no host is set, no answer on a closed port
    TestWebapp.setGlobal("malwareHost", "");
    // An empty host string gives no scanner at all (null), rather than a scanner that is
    // unavailable.
    assertNull(SecurityUtils.getMalwareClient());
    int port;
    // Binding port 0 gets a free port from the system, and closing the socket at once leaves that
    // port with nothing listening.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    TestWebapp.setGlobal("malwareHost", "localhost");
    TestWebapp.setGlobal("malwarePort", Integer.toString(port));
    MalwareScanner closed = SecurityUtils.getMalwareClient();
    // With nothing listening, isAvailable reports false, whereas scan throws IOException instead
    // of returning a result.
    assertFalse(closed.isAvailable());
    assertThrows(IOException.class, () -> closed.scan(new ByteArrayInputStream(big)));
    // The port is cleared again so that later tests use the unset port.
    TestWebapp.setGlobal("malwarePort", null);
  }
}
