package com.obvavik.base.rule;

import java.io.Serializable;

/**
 * Information extracted from a group URI.
 *
 */
public class GroupURIData implements Serializable {

  private static final long serialVersionUID = 8525626912232253761L;
  /**
   * The scheme of the host.
   */
  private String scheme;

  /**
   * The path which may contain the '*' and '%' symbols.
   */
  private String path;

  /**
   * The host name.
   */
  private String hostName;

  /**
   * The host port.
   */
  private Integer port;

  /**
   * Constructs a new GroupURIData with no data.
   */
  public GroupURIData() {
  }

  /**
   * Sets scheme to newScheme.
   *
   * @param newScheme the scheme to set scheme to
   */
  public void setScheme(String newScheme) {
    scheme = newScheme;
  }

  /**
   * Sets hostName to newHostName.
   *
   * @param newHostName the value to set hostName to
   */
  public void setHostName(String newHostName) {
    hostName = newHostName;
  }

  /**
   * Sets path to newPath.
   *
   * @param newPath the value to set path to
   */
  public void setPath(String newPath) {
    path = newPath;
  }

  /**
   * Sets port to newPort.
   *
   * @param newPort the value to set port to
   */
  public void setPort(Integer newPort) {
    port = newPort;
  }

  /**
   * Gets scheme.
   *
   * @return the value of scheme
   */
  public String getScheme() {
    return scheme;
  }

  /**
   * Gets path.
   *
   * @return the value of path
   */
  public String getPath() {
    return path;
  }

  /**
   * Gets hostName.
   *
   * @return the value of hostName
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * Gets port.
   *
   * @return the value of port
   */
  public Integer getPort() {
    return port;
  }

}
