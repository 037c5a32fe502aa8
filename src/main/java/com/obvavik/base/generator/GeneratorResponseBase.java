package com.obvavik.base.generator;

/**
 * Holds the response of the server, it is expected to be filled-in.
 *
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  /**
   * The etag computed if needed by the generator
   */
  private String _etag = null;

  /**
   * The error to return in the status
   */
  private ErrorID _error = null;

  /**
   * The status to return (OK by default).
   */
  private GeneratorStatus _status = GeneratorStatus.OK;

  /**
   * The message corresponding to an error
   */
  private String _message;

  // The getters

  /**
   * Returns the etag if set, may be null.
   */
  @Override
  public final String getETag() {
    return this._etag;
  }

  /**
   * Use this to indicate the etag to be used with this current response.
   *
   * @param etag The etag to use
   */
  @Override
  public final void setETag(String etag) {
    this._etag = etag;
  }

  @Override
  public final GeneratorStatus getStatus() {
    return this._status;
  }

  @Override
  public final String getMessage() {
    return this._message;
  }

  @Override
  public final ErrorID getErrorID() {
    return this._error;
  }

  /**
   * The status is OK by default.
   *
   * @param status the status to return.
   */
  @Override
  public final void setStatus(GeneratorStatus status) {
    if (status == null) throw new NullPointerException("Status must be specified");
    this._status = status;
  }

  @Override
  public final void setError(GeneratorStatus status, String message) {
    setError(status, FrameworkErrorID.UNSPECIFIED, message);
  }

  @Override
  public final void setError(GeneratorStatus status, ErrorID error) {
    setError(status, error, null);
  }

  @Override
  public final void setError(GeneratorStatus status, ErrorID error, String message) {
    if (status == null) throw new NullPointerException("Status must be specified");
    if (error == null) throw new NullPointerException("Error must be specified");
    this._status = status;
    this._error = error;
    if (message == null) {
      this._message = error.message();
    } else {
      this._message = message;
    }
  }

}
