package com.obvavik.base.generator;

/**
 * The framework error IDs.
 *
 */
public enum FrameworkErrorID implements ErrorID {

  /**
   * No specified error.
   */
  UNSPECIFIED(0x0000, "Unspecified error"),

  /**
   * Generation failed the permission check.
   */
  FAILED_PERMISSION_CHECK(0x00101, "Failed the permission check"),

  /**
   * Unable to find requested service.
   */
  SERVICE_NOT_FOUND(0x00102, "Unable to find requested service"),

  /**
   * Unable to override HTTP method.
   */
  BAD_HTTP_METHOD_OVERRIDE(0x00103, "Unable to override HTTP method"),

  /**
   * Unable to provide acceptable content type.
   */
  BAD_CONTENT_TYPE(0x00104, "Unable to provide acceptable content type."),

  /**
   * Can only be accessed by using webSiteAddress domain.
   */
  DOMAIN_RESTRICTED_ACCESS(0x00105, "Can only be accessed by using webSiteAddress domain."),

  /**
   * Unable to find matching member.
   */
  MEMBER_NOT_FOUND(0x00106, "Unable to find matching member."),

  /**
   * Unable to find matching group.
   */
  GROUP_NOT_FOUND(0x00107, "Unable to find matching group."),

  /**
   * Unable to find matching uri.
   */
  URI_NOT_FOUND(0x00108, "Unable to find matching uri."),

  /**
   * Unable to find matching object.
   *
   * No more specific error.
   */
  OBJECT_NOT_FOUND(0x00109, "Unable to find matching object."),

  /**
   * Unable to generate this output type.
   */
  UNSUPPORTED_OUTPUT_TYPE(0x0010A, "Unable to generate this output type."),

  // Runtime

  /**
   * Unable to find the generator class.
   */
  GENERATOR_NOT_FOUND(0x00600, "Unable to find generator class"),

  /**
   * Unable to instantiate the generator.
   */
  GENERATOR_INSTANTIATION_ERROR(0x00601, "Unable to instantiate the generator"),

  /**
   * Unable to initialise the generator, the init method failed.
   */
  GENERATOR_INITIALIZATION_ERROR(0x00602, "Unable to initialise the generator, init() method failed"),

  /**
   * Unable to open a database connection.
   */
  NO_DATABASE_CONNECTION(0x00603, "Unable to connect to the database"),

  // Generator

  /**
   * Runtime exception caught when running the generator.
   */
  EXCEPTION_CAUGHT(0x00800, "Runtime exception thrown by generator"),

  /**
   * Error raised on purpose by a generator when performing a task.
   * This error is not related to an application runtime exception
   */
  GENERATOR_EXCEPTION(0x00801, "Exception thrown by generator on purpose"),

  /**
   * Error thrown by a generator when communicating with the database.
   */
  DATABASE_ERROR(0x00802, "Database exception thrown by generator");

  // ==============================================================================================

  /**
   * The error ID
   */
  private final int _id;

  /**
   * The error message to display
   */
  private final String _message;

  /**
   * Creates a new error.
   *
   * @param id the error id
   * @param message the default error message
   */
  FrameworkErrorID(int id, String message) {
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    if (id > 0xffff) throw new IndexOutOfBoundsException("Error ID cannot be greater than 0xffff");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

}
