/*
 * Holds an HTTP status and an ordered map of OAuth parameters, and writes them to a servlet
 * response as a redirect carrying them in the query or fragment, a URL-encoded body, JSON, or XML.
 * Subclasses fill the map and set location or realm before one of the to...Message methods is
 * called. The body forms send Cache-Control no-store. For status 401 they also add a Bearer
 * WWW-Authenticate header built from the realm and the same parameters. Parameters with empty
 * values are skipped in every form.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.util.Strings;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public abstract class OAuthResponse {

  private static final String NO_STORE = "no-store";

  private final int status;

  /**
   * EnumMap iterates in OAuthParameter declaration order, so every output lists parameters in that
   * order regardless of insertion order.
   */
  protected Map<OAuthParameter, String> parameters = new EnumMap<>(OAuthParameter.class);

  /**
   * Redirect target used only by toQueryMessage; when it is null the redirect string is empty.
   */
  protected String location;

  /**
   * Read only when building the WWW-Authenticate header, which happens only for status 401.
   */
  protected String realm;

  protected OAuthResponse(int status) {
    this.status = status;
  }

  public OAuthResponse location(String location) {
    this.location = location;
    return this;
  }

  public OAuthResponse setScope(String value) {
    this.parameters.put(OAuthParameter.scope, value);
    return this;
  }

  protected OAuthResponse setParameter(OAuthParameter key, String value) {
    this.parameters.put(key, value);
    return this;
  }

  public void toQueryMessage(HttpServletResponse res) throws IOException {
    // A response carrying access_token puts its parameters in the fragment; any other response
    // puts them in the query.
    boolean hasAccessToken = this.parameters.containsKey(OAuthParameter.access_token);
    String redirect = hasAccessToken ? computeFragmentRedirectURI(this.location, this.parameters) : computeQueryRedirectURI(this.location, this.parameters);
    res.setStatus(this.status);
    res.sendRedirect(redirect);
  }

  public void toBodyMessage(HttpServletResponse res) throws IOException {
    String body = toURLEncodedFormat(this.parameters);
    res.setStatus(this.status);
    res.setContentType("application/x-www-form-urlencoded");
    res.setCharacterEncoding(StandardCharsets.UTF_8.name());
    if (this.status == 401) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", toSafeHeader(header));
    }
    res.setHeader("Cache-Control", NO_STORE);
    PrintWriter w = res.getWriter();
    w.write(body);
    // Closing the writer ends the body, so nothing can be written to this response afterwards.
    w.close();
  }

  public void toJSONMessage(HttpServletResponse res) throws IOException {
    res.setStatus(this.status);
    res.setContentType("application/json; charset=utf-8");
    res.setCharacterEncoding(StandardCharsets.UTF_8.name());
    if (this.status == 401) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", toSafeHeader(header));
    }
    res.setHeader("Cache-Control", NO_STORE);
    PrintWriter w = res.getWriter();
    writeJSON(w, this.parameters);
    w.flush();
    w.close();
  }

  private static String toSafeHeader(String value) {
    if (value == null) return null;
    // CR and LF become spaces so a value cannot start a new header line, e.g. "a\r\nb" becomes "a
    // b".
    return value.replaceAll("[\\r\\n]", " ");
  }

  public void toXMLMessage(HttpServletResponse res) throws IOException {
    res.setStatus(this.status);
    if (this.status == 401) {
      String header = encodeWWWAuthenticateHeader(this.realm, this.parameters);
      res.setHeader("WWW-Authenticate", toSafeHeader(header));
    }
    res.setContentType("application/xml; charset=utf-8");
    res.setCharacterEncoding(StandardCharsets.UTF_8.name());
    res.setHeader("Cache-Control", NO_STORE);
    PrintWriter w = res.getWriter();
    writeXML(w, this.parameters);
    w.flush();
    w.close();
  }

  public static String encodeWWWAuthenticateHeader(String realm, Map<OAuthParameter, String> parameters) {
    // E.g. realm "api" and error invalid_token give Bearer realm="api",error="invalid_token".
    StringBuilder out = new StringBuilder();
    out.append("Bearer ");
    if (!Strings.isEmpty(realm))
      out.append("realm=\"").append(realm).append("\",");
    for (Map.Entry<OAuthParameter, String> entry : parameters.entrySet()) {
      String name = entry.getKey().name();
      String value = entry.getValue();
      if (!Strings.isEmpty(value)) {
        out.append(name)
           .append("=\"").append(value).append("\"")
           .append(",");
      }
    }
    // Drops the last character, the trailing comma. With no realm and no non-empty parameters it
    // drops the space instead, leaving "Bearer".
    return out.substring(0, out.length() - 1);
  }

  private static String computeFragmentRedirectURI(String redirectURI, Map<OAuthParameter, String> parameters) {
    StringBuilder url = new StringBuilder();
    if (redirectURI != null) {
      url.append(redirectURI);
      // Removes refresh_token from the response's own map, not a copy, so this object no longer
      // carries it in any later output.
      parameters.remove(OAuthParameter.refresh_token);
      String fragment = toURLEncodedFormat(parameters);
      // The '#' is added only when the fragment has content.
      if (!Strings.isEmpty(fragment) && !parameters.isEmpty()) {
        url.append("#").append(fragment);
      }
    }
    return url.toString();
  }

  private static String computeQueryRedirectURI(String redirectURI, Map<OAuthParameter, String> parameters) {
    StringBuilder url = new StringBuilder();
    if (redirectURI != null) {
      url.append(redirectURI);
      // An existing query gets '&', otherwise '?' is used, e.g. "/cb?x=1" with code=abc gives
      // "/cb?x=1&code=abc".
      boolean containsQuestionMark = redirectURI.contains("?");
      String query = toURLEncodedFormat(parameters);
      if (!Strings.isEmpty(query)) {
        if (containsQuestionMark) {
          url.append("&").append(query);
        } else {
          url.append("?").append(query);
        }
      }
    }
    return url.toString();
  }

  /**
   * Builds form encoding; URLEncoder turns spaces into '+', e.g. scope "read write" becomes
   * scope=read+write.
   */
  private static String toURLEncodedFormat(Map<OAuthParameter, String> parameters) {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<OAuthParameter, String> parameter : parameters.entrySet()) {
      String name  = parameter.getKey().name();
      String value = parameter.getValue();
      if (!Strings.isEmpty(value)) {
        String encodedName  = encode(name);
        String encodedValue = encode(value);
        if (result.length() > 0) result.append('&');
        result.append(encodedName).append('=').append(encodedValue);
      }
    }
    return result.toString();
  }

  private static String encode(String content) {
    return URLEncoder.encode(content, StandardCharsets.UTF_8);
  }

  private static void writeJSON(PrintWriter writer, Map<OAuthParameter, String> parameters) {
    try (JsonGenerator generator = Json.createGenerator(writer)) {
      generator.writeStartObject();
      for (Map.Entry<OAuthParameter, String> p : parameters.entrySet()) {
        OAuthParameter name = p.getKey();
        String value = p.getValue();
        if (!Strings.isEmpty(value)) {
          // expires_in is written as a JSON number, e.g. "3600" gives 3600. A non-numeric value
          // throws NumberFormatException.
          if (name == OAuthParameter.expires_in) {
            generator.write(name.name(), Long.parseLong(value));
          } else {
            generator.write(name.name(), value);
          }
        }
      }
      generator.writeEnd();
      generator.flush();
    }
  }

  /**
   * Writes a single oauth element with each non-empty parameter as an attribute named after the
   * constant.
   */
  private static void writeXML(PrintWriter writer, Map<OAuthParameter, String> parameters) throws IOException {
    // Create the writer
    XMLWriter xml = new XMLWriterImpl(writer);
    // Write the content
    xml.openElement("oauth");
    for (Map.Entry<OAuthParameter, String> p : parameters.entrySet()) {
      String name = p.getKey().name();
      String value = p.getValue();
      if (!Strings.isEmpty(value))
        xml.attribute(name, value);
    }
    xml.closeElement();
    xml.flush();
  }

}
