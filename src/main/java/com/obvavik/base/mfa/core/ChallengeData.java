package com.obvavik.base.mfa.core;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.io.Serializable;

/**
 * Marker interface for data related with a {@link Challenge}.
 */
public interface ChallengeData extends UniversallyPrintable, Serializable {

  /**
   * @return {@code true} if the data contained within this object should not be exposed.
   */
  boolean isSecret();

  /**
   * Allow this data object to be printed to an {@link OutputPrinter output printer}.
   *
   * <p>This method is only called if {@link #isSecret()} is {@code false}. The default implementation does nothing.
   *
   * @see #isSecret()
   */
  @Override
  default void print(OutputPrinter out) {
    // Does nothing by default
  }
}
