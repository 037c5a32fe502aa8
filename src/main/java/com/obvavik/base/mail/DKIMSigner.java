package com.obvavik.base.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Signs outgoing messages with DKIM (RFC 6376): RSA-SHA256, relaxed/relaxed canonicalization.
 */
@NonNullByDefault
final class DKIMSigner {

  /** The header fields signed when present. */
  private static final String[] SIGNED = {"from", "to", "cc", "reply-to", "subject", "date", "message-id",
      "mime-version", "content-type"};

  private DKIMSigner() {}

  /**
   * @param session  the mail session
   * @param message  the message, with its changes saved
   * @param domain   the signing domain (<code>d=</code>)
   * @param selector the selector of the public key in the DNS (<code>s=</code>)
   * @param key      the private key
   * @return a copy of the message with a <code>DKIM-Signature</code> header
   */
  static MimeMessage sign(Session session, MimeMessage message, String domain, String selector, PrivateKey key)
      throws MessagingException, IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    message.writeTo(raw);
    String mail = raw.toString(StandardCharsets.ISO_8859_1);
    int split = mail.indexOf("\r\n\r\n");
    String headers = split < 0 ? mail : mail.substring(0, split);
    String body = split < 0 ? "" : mail.substring(split + 4);

    // The last instance of each header field, canonicalized
    Map<String, String> fields = new HashMap<>();
    for (String field : headers.split("\r\n(?![ \t])")) {
      int colon = field.indexOf(':');
      if (colon > 0) fields.put(field.substring(0, colon).trim().toLowerCase(), relaxed(field.substring(0, colon), field.substring(colon + 1)));
    }
    List<String> names = new ArrayList<>();
    StringBuilder data = new StringBuilder();
    for (String name : SIGNED) {
      if (fields.containsKey(name)) {
        names.add(name);
        data.append(fields.get(name)).append("\r\n");
      }
    }
    try {
      String value = "v=1; a=rsa-sha256; c=relaxed/relaxed; d=" + domain + "; s=" + selector
          + "; t=" + System.currentTimeMillis() / 1000 + "; h=" + String.join(":", names)
          + "; bh=" + base64(MessageDigest.getInstance("SHA-256").digest(bytes(relaxedBody(body)))) + "; b=";
      data.append(relaxed("DKIM-Signature", value));
      Signature rsa = Signature.getInstance("SHA256withRSA");
      rsa.initSign(key);
      rsa.update(bytes(data.toString()));
      MimeMessage signed = new MimeMessage(session, new ByteArrayInputStream(raw.toByteArray()));
      signed.setHeader("DKIM-Signature", value + base64(rsa.sign()));
      return signed;
    } catch (GeneralSecurityException ex) {
      throw new MessagingException("Unable to sign message with DKIM", ex);
    }
  }

  private static String relaxed(String name, String value) {
    return name.trim().toLowerCase() + ':' + value.replace("\r\n", "").replaceAll("[ \t]+", " ").trim();
  }

  private static String relaxedBody(String body) {
    StringBuilder canonical = new StringBuilder();
    for (String line : body.split("\r\n|\r|\n", -1)) { // SMTP sends bare line ends as CRLF
      canonical.append(line.replaceAll("[ \t]+", " ").replaceAll(" $", "")).append("\r\n");
    }
    String c = canonical.toString().replaceAll("(\r\n)+$", "");
    return c.isEmpty() ? c : c + "\r\n";
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String base64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

}
