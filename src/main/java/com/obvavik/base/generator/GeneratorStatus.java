package com.obvavik.base.generator;

/**
 * Provides a limited number of status that can be returned by a generator.
 *
 */
public enum GeneratorStatus {

  /**
   * The generator was successful
   */
  OK(200),

  /**
   * A resource was created
   */
  CREATED(201),

  /**
   * The request was accepted.
   */
  ACCEPTED(202),

  /**
   * The content was not modified.
   */
  NOT_MODIFIED(304),

  /**
   * Bad request.
   */
  BAD_REQUEST(400),

  /**
   * No permissions
   */
  FORBIDDEN(403),

  /**
   * Resource not found.
   */
  NOT_FOUND(404),

  /**
   * Server error. Explanation of errors can go into the body.
   */
  SERVER_ERROR(500),

  /**
   * Not implemented.
   */
  NOT_IMPLEMENTED(501),

  /**
   * The service is not available.
   */
  UNAVAILABLE(503);

  /**
   * The corresponding HTTP status code.
   */
  private final int httpCode;

  private GeneratorStatus(int code) {
    this.httpCode = code;
  }

  public int toHttpCode() {
    return this.httpCode;
  }
}
