package com.obvavik.base.logback;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.http.HttpStatus;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Information about an actual access.
 *
 * <p>This clas is mutable.
 *
 */
public final class AccessEvent implements XLoggable {

  public enum Permission {
    ADMINISTRATOR, PROJECT_MANAGER, GROUP_MANAGER, MEMBER, PUBLIC;

    @Override
    public String toString() {
      return name().toLowerCase().replace('_', '-');
    }

  }

  /**
   * Permission the user has to access this resource/document.
   */
  private @Nullable Permission permission = null;

  /**
   * Unique identifier for the session.
   */
  private final String session;

  /**
   * The username of the current user
   */
  private final String username;

  /**
   * The IP address of the client
   */
  private @Nullable String ip = null;

  /**
   * Unique identifier for the group if the document/page aims at some group.
   */
  private @Nullable Long groupId = null;

  /**
   * The name of the group if the document/page aims at some group.
   */
  private @Nullable String group;

  /**
   * The path being accessed.
   */
  private final @Nullable String path;

  /**
   * The query.
   */
  private final @Nullable String query;

  /**
   * The method used to access the page.
   */
  private @Nullable String method;

  /**
   * The name of the server type used to process the request
   */
  private String type;

  /**
   * The name of the server used to process the request
   */
  private @Nullable String component;

  /**
   * The path of the document accessed.
   */
  private @Nullable String docpath = null;

  /**
   * The title of the document if any.
   */
  private @Nullable String doctitle = null;

  /**
   * The HTTP status (assume 200 by default)
   */
  private int status = 200;

  /**
   * The time taken to execute the request
   */
  private @Nullable Long time = null;

  /**
   * The ID of the document accessed
   */
  private @Nullable Long uriId = null;

  /**
   *
   * @param session the session
   * @param user    the user (possibly <code>anonymous</code>)
   * @param path    the servlet path
   * @param query   the query string
   */
  private AccessEvent(String session, String user, String path, String query) {
    this.session = session.replace('.', '_');
    this.username = user;
    this.path = path;
    this.query = removePassword(query);
  }

  public void setIP(String ip) {
    this.ip = ip;
  }

  public void setPermission(Permission p) {
    this.permission = p;
  }

  public void setGroup(@Nullable Group group) {
    if (group == null) return;
    try {
      this.groupId = group.getId();
      this.group = group.getName();
    } catch (Exception ex) {
      // ignore
    }
  }

  public void setGroup(Long id, String name) {
    this.groupId = id;
    this.group = name;
  }

  public void setComponent(String type, String component) {
    this.type = type;
    this.component = component;
  }

  public void setStatus(int status) {
    // don't overwrite errors
    if (this.status == 200) {
      this.status = status;
    }
  }

  public void setDocDetails(@Nullable URI uri) {
    if (uri != null) {
      this.uriId = uri.getId();
      this.docpath = uri.getPath();
      if (uri.getPath() != null) {
        this.doctitle = uri.getDisplayTitle();
      }
    }
  }

  public void setTime(Long time) {
    this.time = time;
  }

  public int getStatus() {
    return this.status;
  }

  @Override
  public String getTicket() {
    return this.session;
  }

  @Override
  public String getUser() {
    return this.username;
  }

  @Override
  public @Nullable Long getGroupID() {
    return this.groupId;
  }

  @Override
  public String getGroup() {
    return this.group;
  }

  @Override
  public String getTitle() {
    return this.username;
  }

  @Override
  public @Nullable TYPE getType() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("[").append(this.username).append("] ");
    if (this.component != null) {
      out.append(this.type).append(':').append(this.component);
    }
    if (this.group != null) {
      out.append(" (").append(this.group).append(')');
    }
    out.append(" - ");
    if (this.query != null) {
      out.append(" Q=\"").append(this.query).append('"');
    }
    if (this.docpath != null) {
      out.append(" doc=\"").append(this.docpath).append('"');
    }
    if (this.doctitle != null) {
      out.append(" title=\"").append(this.doctitle).append('"');
    }
    if (this.time != null) {
      out.append(" in ").append(this.time).append("ms");
    }
    return out.toString();
  }

  @Override
  public void toXMLLog(Appendable xml) throws IOException {
    xml.append("<access");
    if (this.component != null) {
      xml.append(" type=\"").append(XMLUtils.escapeAttValue(this.type)).append('"');
      xml.append(" component=\"").append(XMLUtils.escapeAttValue(this.component)).append('"');
    }
    if (this.ip != null) {
      xml.append(" ip=\"").append(XMLUtils.escapeAttValue(this.ip)).append('"');
    }
    if (this.path != null) {
      xml.append(" path=\"").append(XMLUtils.escapeAttValue(this.path.startsWith(GlobalSettings.getSitePrefix()+"/publish/session/") ? removeSessionId(this.path) : this.path)).append('"');
    }
    if (this.method != null) {
      xml.append(" method=\"").append(XMLUtils.escapeAttValue(this.method)).append('"');
    }
    if (this.permission != null) {
      xml.append(" permission=\"").append(XMLUtils.escapeAttValue(this.permission.toString())).append('"');
    }
    if (this.query != null) {
      // check for session permalink
      String q = this.query;
      if (q.contains("path=%2Fsession%2F")) {
        q = removeSessionId(URLDecoder.decode(q, StandardCharsets.UTF_8));
      } else if (q.contains("path=/session/")) {
        q = removeSessionId(q);
      }
      xml.append(" query=\"").append(XMLUtils.escapeAttValue(q)).append('"');
    }
    xml.append(" status=\"").append(HttpStatus.toString(this.status)).append('"');
    if (this.uriId != null) {
      xml.append(" uriid=\"").append(this.uriId.toString()).append('"');
    }
    if (this.docpath != null) {
      xml.append(" docpath=\"").append(XMLUtils.escapeAttValue(this.docpath)).append('"');
    }
    if (this.doctitle != null) {
      xml.append(" doctitle=\"").append(XMLUtils.escapeAttValue(this.doctitle)).append('"');
    }
    if (this.time != null) {
      xml.append(" time=\"").append(this.time.toString()).append('"');
    }
    xml.append("/>\r\n");
  }

  private static String removeSessionId(String s) {
    String res = s;
    int j = s.indexOf("/session/");
    int i = s.indexOf('/', j + 9);
    if (i != -1) {
      res = s.substring(0, j + 9) + "[session ID removed]" + s.substring(i);
    }
    return res;
  }

  /**
   * Create a new instance of the runtime info.
   *
   * @param request   The HTTP request
   * @param user      The username associated with the request
   *
   * @return the access event.
   */
  public static AccessEvent newInstance(HttpServletRequest request, @Nullable String user) {
    String token = getToken(request);
    String id;
    if (token != null) {
      id = token.substring(token.length()-4);
    } else {
      HttpSession session = request.getSession(false);
      id = session != null ? session.getId().substring(session.getId().length()-4) : "XXXX";
    }
    String ticket = (user != null ? user : "anonymous") + "-" + id;
    String title = (user != null ? user : "anonymous #" + id);
    Integer status = (Integer)request.getAttribute("javax.servlet.error.status_code");

    String requestURI = request.getRequestURI();
    if (status != null) {
      requestURI = (String)request.getAttribute("javax.servlet.error.request_uri");
    }
    AccessEvent info = new AccessEvent(ticket, title, requestURI, request.getQueryString());
    if (status != null) info.setStatus(status);
    info.setIP(SecurityUtils.getRemoteIP(request));
    info.method = request.getMethod();
    return info;
  }

  /**
   * @param query String to remove the password from.
   *
   * @return a query without password if present.
   */
  protected static @Nullable String removePassword(@Nullable String query) {
    if (query == null) return null;
    return query.replaceAll("password=[^&]+", "password=XXXX");
  }

  protected static @Nullable String getToken(HttpServletRequest request) {
    String header = request.getHeader("Authorization");
    if (Strings.isEmpty(header)) return null;
    String method = HTTP.getAuthScheme(header);
    if (!"Bearer".equals(method)) return null;
    String code = HTTP.getBearerToken(header);
    if (Strings.isEmpty(code)) return null;
    var manager = AccessTokenManager.singleton();
    AccessToken token = manager.get(code);
    return token != null && !token.hasExpired()? token.token() : null;
  }

}
