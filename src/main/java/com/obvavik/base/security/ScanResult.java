package com.obvavik.base.security;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The result of a malware scan.
 */
public final class ScanResult {

  /**
   * The outcome of a scan.
   */
  public enum Status {

    /** No malware found. */
    OK,

    /** Malware was found. */
    VIRUS_FOUND,

    /** The scan could not be completed. */
    ERROR
  }

  private final Status status;

  private final String output;

  private final @Nullable String signature;

  /**
   * @param status The outcome of the scan.
   * @param output The raw reply of the scanner.
   */
  public ScanResult(Status status, String output) {
    this(status, output, null);
  }

  /**
   * @param status    The outcome of the scan.
   * @param output    The raw reply of the scanner.
   * @param signature The name of the malware found, if any.
   */
  public ScanResult(Status status, String output, @Nullable String signature) {
    this.status = status;
    this.output = output;
    this.signature = signature;
  }

  /**
   * @return The outcome of the scan.
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @return The raw reply of the scanner.
   */
  public String getOutput() {
    return this.output;
  }

  /**
   * @return The name of the malware found, if known.
   */
  public @Nullable String getSignature() {
    return this.signature;
  }
}
