package com.obvavik.base.util;

import com.obvavik.common.properties.GlobalSettings;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/** A custom implementation of Cookie helper. 
 */
public final class Cookies {

  /** Max age (in seconds) used by default for cookies */
  private final static int MAX_AGE = 31536000;
  
  private Cookies() {}
 
  /** Return the a cookie by its name.
   * 
   * @param  req   The request
   * @param  name  Use this name to search the cookie
   * 
   * @return The cookie, if not found or req.getCookies() is null The method will return null.
   * 
   */
  public static @Nullable Cookie getCookie(HttpServletRequest req, String name) { 
    return getCookie(req.getCookies(), name);
  }
  
  /** Return the a cookie by its name.
   * 
   * @param  cookies  The cookies to find cookie by name
   * @param  name     Use this name to search the cookie
   * 
   * @return The cookie, if not found the method will return null.
   * 
   */
  public static @Nullable Cookie getCookie(Cookie @Nullable [] cookies, String name) {
    if (cookies == null)
      return null;
    
    for (Cookie cookie : cookies) {
      if (cookie.getName().equals(name))
        return cookie;
    }
    return null;
  }
  
  /** Remove a cookie from browser 
   * @param  res   The response
   * @param  name  The name of cookie to be removed
   */
  public static void removeCookie(HttpServletResponse res, String name) {
    Cookie c = new Cookie(name, null);
    c.setHttpOnly(true);
    c.setMaxAge(0);
    c.setPath(GlobalSettings.getSitePrefix());
    c.setSecure(true);
    res.addCookie(c);
  }
  
  /** Remove a cookie from browser 
   * @param  res   The response
   * @param  name  The name of cookie to be removed
   * @param  path  The path of the cookie to be removed
   */
  public static void removeCookie(HttpServletResponse res, String name, String path) {
    Cookie c = new Cookie(name, null);
    c.setHttpOnly(true);
    c.setMaxAge(0);
    c.setPath(path);
    c.setSecure(true);
    res.addCookie(c);
  }
  
  /** Set a new cookie to the browser
   * 
   * @param  res    The response
   * @param  name   Name of cookie
   * @param  value  Value of cookie
   */
  public static void setCookie(HttpServletResponse res, String name, String value) {
    Cookie c = new Cookie(name, value);
    c.setHttpOnly(true);
    c.setMaxAge(MAX_AGE);
    c.setPath(GlobalSettings.getSitePrefix());
    c.setSecure(true);
    res.addCookie(c);
  }
  
  /** Return the value of cookie
   * 
   * @param  req   The request
   * @param  name  Name of the cookie
   * @return The value of cookie, or null
   */
  public static @Nullable String getCookieValue(HttpServletRequest req, String name) {
    Cookie c = getCookie(req, name);
    return c == null? null : c.getValue();
  }
}
