package com.obvavik.base.serial;

public enum OutputType {

  /**
   * eXtensible Markup Language
   */
  XML("application/xml"),

  /**
   * JavaScript Object Notation
   */
  JSON("application/json"),

  /**
   * Comma Separated Value
   */
  CSV("text/csv"),

  /**
   * Image media types wildcard.
   */
  IMAGE("image/*"),

  /**
   * Portable Network Graphics
   */
  PNG("image/png"),

  /**
   * Joint Photographic Experts Group
   */
  JPEG("image/jpeg"),

  /**
   * Plain text
   */
  TEXT("text/plain"),

  /**
   * Any file type
   */
  ANY("*/*");

  /**
   * The media type
   */
  private final String mediaType;

  OutputType(String mediaType) {
    this.mediaType = mediaType;
  }

  public String getMediaType() {
    return mediaType;
  }

  public String getFileExtension() {
    return "."+this.name().toLowerCase();
  }

}
