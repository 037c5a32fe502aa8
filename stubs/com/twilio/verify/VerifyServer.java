// Stand-in for the Twilio Verify v2 service (https://verify.twilio.com/v2/Services), an outside server that can't be
// had here: a small HTTP server on localhost that issues and checks SMS codes as Twilio answers. Not Twilio's SDK.
package com.twilio.verify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A Verify service on a free localhost port: <code>POST /v2/Services/{sid}/Verifications</code> (To, Channel=sms)
 * sends a 6-digit code, answering 201; <code>POST /v2/Services/{sid}/VerificationCheck</code> (To, Code) answers 200
 * with status "approved" for the right code (which ends the verification) and "pending" for a wrong one, 404 when no
 * verification is pending. Requests need the Basic credentials given (401) and the service's SID (404).
 */
@NonNullByDefault
public final class VerifyServer {

  /** How long a code is valid for, as Twilio's default: 10 minutes. */
  private static final long TTL_MILLIS = 600_000L;

  private static final SecureRandom RANDOM = new SecureRandom();

  private final String authorization;

  private final String serviceSid;

  private final Map<String, String[]> pending = new ConcurrentHashMap<>();

  private final Map<String, String> sent = new ConcurrentHashMap<>();

  private final HttpServer server;

  /**
   * Starts the service.
   *
   * @param apiKey     the API key (Basic user name) requests must give
   * @param apiSecret  the API secret (Basic password) requests must give
   * @param serviceSid the SID of the Verify service
   * @throws IOException if no port can be bound
   */
  public VerifyServer(String apiKey, String apiSecret, String serviceSid) throws IOException {
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
    this.serviceSid = serviceSid;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    this.server.createContext("/v2/Services/", this::handle);
    this.server.start();
  }

  /** @return the address of the services, as <code>https://verify.twilio.com/v2/Services</code> */
  public String getBaseURL() {
    return "http://localhost:" + this.server.getAddress().getPort() + "/v2/Services";
  }

  /**
   * @param to a phone number in E.164 format
   * @return the last code sent to it by SMS, or null
   */
  public @Nullable String getLastSMS(String to) {
    return this.sent.get(to);
  }

  /** Stops the service. */
  public void stop() {
    this.server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String to = form.getOrDefault("To", "");
    if (!this.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      reply(exchange, 401, "{\"code\": 20003, \"message\": \"Authenticate\", \"status\": 401}");
    } else if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/v2/Services/" + this.serviceSid + "/")) {
      reply(exchange, 404, "{\"code\": 20404, \"message\": \"The requested resource was not found\", \"status\": 404}");
    } else if (!to.matches("\\+[1-9][0-9]{6,14}")) {
      reply(exchange, 400, "{\"code\": 60200, \"message\": \"Invalid parameter `To`\", \"status\": 400}");
    } else if (path.endsWith("/Verifications") && "sms".equals(form.get("Channel"))) {
      String code = String.format("%06d", RANDOM.nextInt(1_000_000));
      this.pending.put(to, new String[] {code, Long.toString(System.currentTimeMillis() + TTL_MILLIS)});
      this.sent.put(to, code);
      reply(exchange, 201, verification(to, "pending"));
    } else if (path.endsWith("/VerificationCheck") && form.containsKey("Code")) {
      String[] verification = this.pending.get(to);
      if (verification == null || Long.parseLong(verification[1]) < System.currentTimeMillis()) {
        this.pending.remove(to);
        reply(exchange, 404, "{\"code\": 20404, \"message\": \"The requested resource was not found\", \"status\": 404}");
      } else if (verification[0].equals(form.get("Code"))) {
        this.pending.remove(to);
        reply(exchange, 200, verification(to, "approved"));
      } else {
        reply(exchange, 200, verification(to, "pending"));
      }
    } else {
      reply(exchange, 400, "{\"code\": 60200, \"message\": \"Invalid parameter\", \"status\": 400}");
    }
  }

  private String verification(String to, String status) {
    return "{\"service_sid\": \"" + this.serviceSid + "\", \"to\": \"" + to + "\", \"channel\": \"sms\", \"status\": \""
        + status + "\", \"valid\": " + "approved".equals(status) + "}";
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return form;
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
