package com.obvavik.base.util;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;

import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Contains
 * rules used across different libraries of ObvaVik.
 *
 * <p>This library is clustered into different, overlapping categories:
 *
 * <b>XML utilities:</b>
 * <ul>
 * <li>{@link #generateEmptyFragment(String)}
 * <li>{@link #isXMLMediaType(String)}
 * <li>{@link #forbiddenAttachmentExtensions()}
 * <li>{@link #forbiddenUploadExtensions()}
 * <li>{@link #makeXMLSafe(String)}
 * </ul>
 *
 * <b>String utilities:</b>
 * <ul>
 * <li>{@link #delimitedToArray(String, String)}
 * <li>{@link #delimitedEmptyToArray(String, String, String)}
 * <li>{@link #defaultValue(String, String)}
 * </ul>
 *
 * <p><b>Security-related methods:</b>
 * <ul>
 * <li>{@link #encodeKey(String)}
 * <li>{@link #removePasswordJsessionid(String)}
 * </ul>
 *
 * <p><b>URI/URL/path utilities:</b>
 * <ul>
 * <li>{@link #removePasswordJsessionid(String)}
 * <li>{@link #removeJsessionid(String)}
 * <li>{@link #computeFullPath(String, String)}
 * <li>{@link #replaceNonFilenameChars(String)}
 * <li>{@link #replaceNonFolderChars(String)}
 * <li>{@link #replaceNonFolderCharsKeepSlashes(String)}
 * <li>{@link #replaceSubstring(String, String, String)}
 * <li>{@link #toValidFilename(String, char)}
 * <li>{@link #isLegalFileNameChar(char)}
 * <li>{@link #urlEncodeFilepath(String)}
 * <li>{@link #urlEncodeFilepath(String, Charset)}
 * <li>{@link #containsInvalidURLChars(String)}
 * <li>{@link #urlEncodeNormalize(String)}
 * <li>{@link #urlEncodeNormalize(String, boolean)}
 * </ul>
 *
 */
public final class RuleUtils {

  /**
   * Certain characters must be replaced from filenames
   * <ul>
   * <li><code>%</code> special character in WebDAV
   * <li><code>:</code> not valid under MacOS X
   * <li><code>/</code> not valid anywhere
   * <li><code>\</code> not valid any where
   * <li><code>?</code> not valid in Windows
   * <li><code>*</code> not valid in Windows
   * <li><code>|</code>&nbsp;' not valid in Windows
   * <li><code>></code> not valid in Windows
   * <li><code><</code>&nbsp;' not valid in Windows
   * <li><code>"</code>" not valid in Windows
   * <li>filename cannot start or end with '.' or ' ' in Windows
   * <li>filename cannot contain two periods '..' in MacOS X
   * </ul>
   *
   */
  private static final String ILLEGAL_FILENAME_CHARS = "/\\?%*:|<>\"";

  /**
   * Matches cases where encoding is simply '%'
   * <p>NB. Encoding like &æ which starts with '&' are also wrong but
   * not part of this expression.
   */
  private static final Pattern ILLEGAL_URL_ENCODING = Pattern.compile("%[^0-9A-Fa-f]|%.[^0-9A-Fa-f]|%$|%[0-9A-Fa-f]$");

  /** The pattern to extract the tag after the '<' sign in a fragment */
  private static final Pattern PSML_FRAGMENT = Pattern.compile("^(<[a-z-]+)");


  /** The ASCII character Horizontal Tab */
  private static final int HT = 0x0009;

  /** The ASCII character Line Feed (also known as New Line) */
  private static final int LF = 0x000A;

  /** The ASCII character Carriage Return */
  private static final int CR = 0x000D;

  /** The ASCII space character (32)*/
  private static final int SP = 0x0020;

  /** The ASCII character "delete" */
  private static final int DEL = 0x007F;

  /** The character "Application Program Command" */
  private static final int APC = 0x009F;

  /**
   * Private constructor for utility class
   */
  private RuleUtils() {
  }

  /**
   * Generates the empty fragment so that we never have a fragment with no content.
   * The root element will have the same tag name as is specified by the requested fragment.
   *
   * @param fragment the fragment specified in the request, ignored if not properly formatted PSML
   *
   * @return the string <code>&lt;fragment/&gt;</code> or with another tag name if the specified
   *          fragment is properly formed. When <code>null</code> is returnd, the root element is <code>fragment</code>.
   */
  public static String generateEmptyFragment(@Nullable String fragment) {
    if (fragment != null) {
      Matcher m = PSML_FRAGMENT.matcher(fragment);
      if (m.find())
        return m.group(1) +" />";
    }
    return "<fragment />";
  }

  /**
   * Whether the provided media type is a XML media type.
   *
   * @param mediatype The media type
   *
   * @return whether this media type is a XML media type.
   */
  public static boolean isXMLMediaType(@Nullable String mediatype) {
    return "text/xml".equals(mediatype)
        || "application/xml".equals(mediatype)
        || "text/xml-external-parsed-entity".equals(mediatype)
        || "application/xml-external-parsed-entity".equals(mediatype)
        || "application/xml-dtd".equals(mediatype)
        || (mediatype != null && mediatype.endsWith("+xml"));
  }

  /**
   * Forbidden file extensions defined in global.properties.
   *
   * @return the string array of forbidden file extensions
   */
  public static Collection<String> forbiddenAttachmentExtensions() {
    return Arrays.asList(Strings.split(GlobalSettings.getString("forbiddenAttachmentExtensions", "").toLowerCase(), ','));
  }

  /**
   * Forbidden upload file extensions defined in global.properties
   *
   * @return the string array of forbidden (upload) file extensions
   */
  public static Collection<String> forbiddenUploadExtensions() {
    return Arrays.asList(Strings.split(GlobalSettings.getString("forbiddenUploadExtensions", "").toLowerCase(), ','));
  }


  /**
   * Splits a data string to an array of strings that correspond to tokens separated by the delimiter.
   *
   * @param data      The data
   * @param delimiter The delimiter
   *
   * @return  The array.
   */
  public static String[] delimitedToArray(String data, String delimiter) {
    StringTokenizer st = new StringTokenizer(data, delimiter);
    int length = st.countTokens();
    String[] out = (String[]) Array.newInstance(String.class, length);
    for (int i = 0; i < length; i++) {
      out[i] = st.nextToken();
    }
    return out;
  }

  /**
   * Splits a data string to an array of strings that correspond to tokens separated by the delimiter.
   *
   * @param data      The data
   * @param delim     The delimiter
   * @param empty     The token to place for null tokens
   *
   * @return  The array (which will be empty by default).
   */
  public static String[] delimitedEmptyToArray(String data, String delim, @Nullable String empty) {
    String[] out = new String[0];
    StringTokenizer st = new StringTokenizer(data, delim, true);
    int length = st.countTokens();
    if (length > 0) {
      // first count delimiters
      int delims = 0;
      for (int i = 0; i < length; i++) {
        if (delim.equals(st.nextToken())) delims++;
      }
      // create array with delims
      out = (String[]) Array.newInstance(String.class, delims + 1);
      st = new StringTokenizer(data, delim, true);
      for (int i = 0; i < delims+1; i++) {
        if (st.hasMoreTokens()) {
          String token = st.nextToken();
          if (delim.equals(token)) {
            out[i] = empty;
          } else {
            out[i] = token;
            if (st.hasMoreTokens()) st.nextToken(); // skip delim
          }
        } else {
          out[i] = empty;
        }
      }
    }
    return out;
  }

  /**
   * Gets a default value for a string if null.
   *
   * @param value     The string value
   * @param def       The default value to return if null
   *
   * @return the value if not null, otherwise the default value.
   */
  public static String defaultValue(@Nullable String value, String def) {
    if (value == null)
      return def;
    return value;
  }

  // Security-related methods ---------------------------------------------------------

  /**
   * Hashes a key with SHA-1 and encodes the digest as a MIME encoded word (Base64).
   *
   * @param key The key to hash
   * @return  The encoded key
   */
  public static String encodeKey(String key) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA");
      sha.update(key.getBytes(StandardCharsets.ISO_8859_1));
      return MimeUtility.encodeWord(new String(sha.digest(), StandardCharsets.ISO_8859_1), "ISO-8859-1", "B");
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Generates a temporary password.
   *
   * <p>The password is a sub-string of an sha1 hash of a given string
   * and a secure random number.
   *
   * @return  A pseudo-random password of 10 characters including only [A-Za-z0-9]
   */
  public static String generatePassword() {
    String password = encodeKey("j45tyw8" + new SecureRandom().nextLong());
    password = password.substring(19, 29); // 10 characters; give-or-take 2 characters either side
    password = password.replaceAll("\\W", "X").toLowerCase();
    password = password.replace('1', '2');
    password = password.replace('l', 'z');
    password = password.replace('0', '9');
    password = password.replace('o', 'p');
    return password;
  }

  /**
   * Generates a temporary password.
   *
   * <p>The password is a sub-string of an sha1 hash of a given string
   * and a secure random number.
   *
   * @param length  The number of characters for the password, must be between 1 and 29
   *
   * @return  A pseudo-random password of the requested number of characters, including only [A-Za-z0-9]
   */
  public static String generatePassword(int length) {
    if (length < 1 || length > 29)
      throw new IllegalArgumentException("Password length must be from 1 to 29, not: " + length);
    String password = encodeKey("j45tyw8" + new SecureRandom().nextLong());
    password = password.substring(42-length, 42);
    password = password.replaceAll("\\W", "X").toLowerCase();
    password = password.replace('1', '2');
    password = password.replace('l', 'z');
    password = password.replace('0', '9');
    password = password.replace('o', 'p');
    return password;
  }

  /**
   * Removes the sensitive password and jsessionid parameters from the query
   * string of a URL so that they can be logged securely.
   *
   * <p>Returns an empty String if {@code url} is null.
   *
   * <p>NB: this method should best be applied to the query string, and applied
   * last.
   *
   * @param url The URL containing sensitive information
   * @return The same URL with the parameters removed.
   */
  public static String removePasswordJsessionid(@Nullable String url) {
    if (url == null)
      return "";
    url = url.replaceAll("password=[^&]+", "password=XXXX");
    url = url.replaceAll("jsessionid=[^&;]+", "jsessionid=XXXX");
    return url;
  }

  // URI/URL/PATH utilities ---------------------------------------------------------

  /**
   * Removes the jsessionid from a request.
   *
   * @param path the request path
   * @return the same request without the jsessionid
   */
  public static String removeJsessionid(String path) {
    int i = path.indexOf(";jsessionid=");
    if (i != -1) {
      int j = path.indexOf(";", i+1);
      if (j != -1)
        return path.substring(0, i) + path.substring(j);
      else
        return path.substring(0, i);
    }
    return path;
  }

  /**
   * Computes the full path used in the rest servlet.
   *
   * <p>The aim is to check for operator error,
   * such as wrongly assuming that having the same
   * number of <code>'../'</code> in the URI as
   * in the file path blindly in the string representation will work.
   *
   * <p>For example "/a/b/c/-moved/x" is the same as "/a/b/-moved/x".
   *
   * <p>This method handles "/./" and "/../" in the same way that
   * the GED processes filepaths.
   *
   * @param path the path to the datastore folder
   * @param sfullpath the full path
   * @return the remaining part of the path,
   *         e.g. folder path and file name if any
   */
  public static String computeFullPath(String path, String sfullpath) {
    String s = sfullpath;
    // remove final slash: folder = "/folder/"
    String folder = path.endsWith("/")? path.substring(0, path.length()-1) : path;
    // transform /./: path = "/./path"
    String path2 = s.replace("/./", "/").replaceFirst("^\\./", "");
    // for each ../ remove filefolder in folder...
    while (path2.startsWith("../")) {
      path2 = path2.substring(3);
      folder = folder.replaceAll("/[^/]+$", "");
    }
    return folder + "/" + path2;
  }

  /**
   * Encodes a file path using UTF-8.
   *
   * <p>Each level in the filepath is encoded to conform with the
   * UFT-8 standard.
   *
   * <p>This method properly handles the '+' character.
   *
   * <p>Example of encoded filepath:
   * <pre>/Standards/1-section/2-my%20section/existing-file.xml</pre>
   *
   * @param filepath The filepath compatible with the GED
   * @return the encoded filepath
   */
  public static String urlEncodeFilepath(String filepath) {
    return urlEncodeFilepath(filepath, StandardCharsets.UTF_8);
  }

  /**
   * Encodes a file path.
   *
   * <p>Each level in the filepath is encoded to conform with the standard.
   *
   * <p>This method properly handles the '+' character.
   *
   * <p>Example of encoded filepath:
   * <pre>/Standards/1-section/2-my%20section/existing-file.xml</pre>
   *
   * @param filepath The filepath compatible with the GED
   * @param charset  The character set to use for URL encoding
   *
   * @return the encoded filepath
   */
  public static String urlEncodeFilepath(String filepath, Charset charset) {
    try {
      StringBuilder path = new StringBuilder();
      String fp = filepath;
      while (fp.indexOf('/') != -1) {
        path.append(URLEncoder.encode(fp.substring(0, fp.indexOf('/')), charset.name())).append('/');
        fp = fp.substring(1 + fp.indexOf('/'));
      }
      return Rules.uriDBPathToEncodedPath(path.append(URLEncoder.encode(fp, charset.name())).toString());
    } catch (UnsupportedEncodingException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Whether the string contains invalid URL characters.
   *
   * <p>Invalid characters are either:
   * <ul>
   *  <li>characters &lt; 33 or &gt; 126
   *  <li>quote (")
   *  <li>greater than, less than (&lt;, &gt;)
   *  <li>backslash (\)
   *  <li>the carat (^)
   *  <li>the backquote (`)
   *  <li>Open curly brace (&#123;)
   *  <li>Close curly brace (&#125;)
   *  <li>Vertical bar, pipe (|)
   *  <li>Open square bracket (&#091;)
   *  <li>Close square bracket (&#093;)
   * </ul>
   *
   * <p>NB. When the string is null, the method returns <code>false</code>.
   *
   * @param s The string to check
   * @return true if the string contains invalid URL characters
   */
  public static boolean containsInvalidURLChars(@Nullable String s) {
    if (s == null) return false;
    char[] chars = s.toCharArray();
    for (char c : chars)
      if (c < 33 || c > 126 || c == '\"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' ||
          c == '{'  || c == '}' || c == '|' || c == '['  || c == ']')
        return true;

    // check for wrong encoding like '%'
    return ILLEGAL_URL_ENCODING.matcher(s).find();
  }

  /**
   * Builds a normalized URL, by <i>(in this order)</i>:
   * <ul>
   *   <li>set port to default if unspecified
   *   <li>url-encode URL path (except '/')
   *   <li>url-encode query parameters with {@link URLEncoder}
   *   <li>remove utm_source, utm_medium, etc.
   *   <li>order query parameters
   *   <li>url-encode the anchor
   * </ul>
   *
   * <p>This method must be used by the web crawler only, as utm_xxx parameters will be removed.
   *
   * <p>The UTF-8 character encoding (UNICODE) is used.
   *
   * @param uriString A URI to be normalized.
   *
   * @return The normalized URL, never <code>null</code>.
   *
   * @throws MalformedURLException  If the URI's string representation does not comply
   *                                with the standard URI syntax
   */
  public static URL urlEncodeNormalize(String uriString) throws MalformedURLException {
    return urlEncodeNormalize(uriString, true);
  }

  /**
   * Builds a normalized URL, by <i>(in this order)</i>:
   * <ul>
   *   <li>set port to default if unspecified
   *   <li>url-encode URL path (except '/')
   *   <li>url-encode query parameters with {@link URLEncoder}
   *   <li>remove utm_source, utm_medium, etc.
   *   <li>order query parameters
   *   <li>url-encode the anchor
   * </ul>
   *
   * <p>This method must be used by the web crawler only, as utm_xxx parameters will be removed.
   *
   * <p>The UTF-8 character encoding (UNICODE) is used.
   *
   * @param uriString A URI to be normalized.
   * @param orderParams <code>true</code> to order parameters alphabetically; <code>false</code> if order must be kept
   *
   * @return The normalized URL, never <code>null</code>.
   *
   * @throws MalformedURLException  If the URI's string representation does not comply
   *                                with the standard URI syntax
   */
  public static URL urlEncodeNormalize(String uriString, boolean orderParams) throws MalformedURLException {
    URL url = new URL(uriString);
    String protocol = url.getProtocol();
    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
      throw new MalformedURLException("Only http and https are supported.");
    if (!Rules.isValidHost(url.getHost()))
      throw new MalformedURLException("Host is not valid.");
    // set port to default if unspecified
    int port = url.getPort() == -1? Rules.getDefaultPort(url.getProtocol()) : url.getPort();
    // url-encode URL path (except '/')
    String path = url.getPath();
    StringBuilder npath = new StringBuilder();
    if (containsInvalidURLChars(path)) {
      String[] pa = path.split("/");
      for (String p : pa) {
        if (!"".equals(p)) {
          npath.append("/").append(URLEncoder.encode(p, StandardCharsets.UTF_8));
        }
      }
      path = npath.toString();
    }
    path = path.replaceAll("\\+", "%20");
    // url-encode query parameters // NB. URLEncoder is using + instead of %20
    String query = url.getQuery();
    StringBuilder nquery = new StringBuilder();
    List<String> pl = new ArrayList<>();
    if (query != null) {
      query = query.replaceAll("%20", "+");
      String[] params = query.split("&");
      for (String param : params) {
        if (!param.startsWith("utm_source=") &&
            !param.startsWith("utm_medium=") &&
            !param.startsWith("utm_campaign=") &&
            !param.startsWith("utm_term=") &&
            !param.startsWith("utm_content="))
          pl.add(param);
      }
      // order query parameters
      if (orderParams) Collections.sort(pl);
      Iterator<String> pi = pl.iterator();
      while (pi.hasNext()) {
        String param = pi.next();
        int i = param.indexOf('=');
        if (i != -1) {
          String name = param.substring(0, i);
          if (containsInvalidURLChars(name))
            name = URLEncoder.encode(name, StandardCharsets.UTF_8);
          String value = param.substring(i+1);
          if (containsInvalidURLChars(value))
            value = URLEncoder.encode(value, StandardCharsets.UTF_8);
          nquery.append(name).append('=').append(value);
        } else {
          if (containsInvalidURLChars(param))
            param = URLEncoder.encode(param, StandardCharsets.UTF_8);
          nquery.append(param);
        }
        if (pi.hasNext())
          nquery.append('&');
      }
    }
    String newQuery = nquery.toString();
    // url-encode the anchor
    String fragment = url.getRef();
    if (containsInvalidURLChars(fragment))
      fragment = URLEncoder.encode(fragment, StandardCharsets.UTF_8);
    return new URL(protocol, url.getHost(), port,
        path + (newQuery.isEmpty()? "" : "?") + newQuery + (fragment == null? "" : "#" + fragment));
  }

  /**
   * Append the specified text to the specified string builder with XML characters replaced.
   *
   * @param text                the text to give the new value
   * @param xml                 the string builder to append to
   */
  public static void makeXMLSafe(String text, StringBuilder xml) {
    for (int i = 0 ; i < text.length() ; i++) {
      char c = text.charAt(i);
      if (isLegalXMLChar(c)) {
        switch (c) {
          case '&' : xml.append("&amp;");
            break;
          case '<' : xml.append("&lt;");
            break;
          case '>' : xml.append("&gt;");
            break;
          default : xml.append(c);
            break;
        }
      } else {
        xml.append('?');
      }
    }
  }

  /**
   * Returns a string that is safe to used as XML content.
   *
   * @param text the text to make safe
   * @return the text with all the XML characters replaced by valid XML characters
   */
  public static String makeXMLSafe(@Nullable String text) {
    if (text == null)
      return "";
    StringBuilder xml = new StringBuilder(text.length());
    makeXMLSafe(text, xml);
    return xml.toString();
  }

  /**
   * Removes the diacritics and the non-valid file name ISO Latin 1 characters from a string.
   *
   * <p>/\?%*:|<>"
   * <p>cannot start with a . or white space in Windows
   * <p>cannot contain two periods '..' in MacOS X
   *
   * <p>This method takes a situation where Docuverse-reserved characters need to be escaped.
   *
   * <p>NB Certain spreadsheet softwares also use /\ as a separator
   *
   * @param src the string to make valid
   * @return the string with diacritics and non valid file name characters replaced with '_'
   */
  public static String replaceNonFilenameChars(String src) {
    if (src == null) return null;
    while (src.startsWith(".") || src.startsWith(" ")) src = src.substring(1);
    while (src.endsWith(".") || src.endsWith(" ")) src = src.substring(0, src.length() - 1);
    src = src.trim();
    String out = Strings.removeDiacritics(src);
    out = toValidFilename(out, '_');
    return replaceSubstring(out, "..", "_.");
  }

  /**
   * Removes the diacritics and the non-valid file name ISO Latin 1 characters from a string.
   *
   * <p>/\?%*:|<>"
   * <p>cannot start with a . or white space in Windows
   * <p>cannot containt two periods '..' in MacOS X
   *
   * <p>This method takes a situation where Docuverse-reserved characters need to be escaped.
   *
   * <p>NB Certain spreadsheet softwares also use /\ as a separator
   *
   * @param src the string to make valid
   * @return the string with diacritics and non valid folder name characters replaced with '_'
   */
  public static String replaceNonFolderChars(String src) {
    return replaceNonFilenameChars(src);
  }

  /**
   * Removes the diacritics and the non-valid file name ISO Latin 1 characters from a string.
   *
   * <p>/\?%*:|<>"
   * <p>cannot start with a . or white space in Windows
   * <p>cannot containt two periods '..' in MacOS X
   *
   * <p>This method takes a situation where Docuverse-reserved characters need to be escaped.
   *
   * <p>NB Certain spreadsheet softwares also use /\ as a separator
   *
   * @param src the string to make valid
   * @return the string with diacritics and non valid folder name characters replaced with '_',
   *         retains slashes
   */
  public static String replaceNonFolderCharsKeepSlashes(String src) {
    StringBuilder out = new StringBuilder();
    while (src.indexOf('/') != -1) {
      if (!src.startsWith("/") || (out.length() == 0)) {
        out.append(replaceNonFilenameChars(src.substring(0, src.indexOf('/')))).append('/');
      }
      src = src.substring(1 + src.indexOf('/'));
    }
    return out.append(replaceNonFilenameChars(src)).toString();
  }

  /**
   * Simple replace of substrings
   *
   * @param src  The source from which to find
   * @param olds     The substring in the source which is to be replaced
   * @param news     The replacement string
   *
   * @return The string with substrings replaced
   */
  public static String replaceSubstring(String src, String olds, String news) {
    if (!olds.isEmpty()) {
      for (int i = src.indexOf(olds); i != -1; i = src.indexOf(olds, i + news.length())) {
        src = src.substring(0, i) + news + src.substring(i + olds.length());
      }
    }
    return src;
  }

  /**
   * Replaces any non-valid file name characters from the string that are non-ISO Latin 1.
   *
   * <p>/\?%*:|<>" can be replaced
   * <p>cannot start with a . or white space in Windows => ..file
   * <p>cannot contain two periods '..' in MacOS X => file.._.ml
   *
   * <p>This method takes a situation where Docuverse-reserved characters need to be escaped.
   *
   * @param src the string to make valid
   * @param r the replacement character
   * @return the string with invalid file name characters replaced with '_'
   */
  public static String toValidFilename(String src, char r) {
    if (!isLegalFileNameChar(r)) throw new IllegalArgumentException("Cannot replace illegal characters by illegal character '"+r+"'");
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < src.length(); i++) {
      char c = src.charAt(i);
      if (!isLegalFileNameChar(c)) c = r;
      out.append(c);
    }
    return replaceSubstring(out.toString(), "..", r+".");
  }

  /**
   * Whether a character is legal in a filename.
   *
   * @param c the character to check
   * @return whether is legal
   */
  public static boolean isLegalFileNameChar(char c) {
    return ILLEGAL_FILENAME_CHARS.indexOf(c) == -1 && c >= SP && c < DEL;
  }

  /**
   * Whether the character is properly encodeable in XML.
   *
   * @param c the character to check
   * @return whether the character is properly storeable
   */
  private static boolean isLegalXMLChar(char c) {
    return !(c < SP && c != HT && c != LF && c != CR) && !(c >= DEL && c <= APC);
  }

}
