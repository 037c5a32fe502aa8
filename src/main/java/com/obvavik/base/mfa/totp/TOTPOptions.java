/*
 * Carries the digit count of a TOTP challenge as non-secret challenge data, printed as a
 * "totp-options" object with one "digits" field.
 */
package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.serial.OutputPrinter;

public class TOTPOptions implements ChallengeData {

  public final int digits;

  public TOTPOptions(int digits) {
    this.digits = digits;
  }

  @Override
  public boolean isSecret() {
    return false;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("totp-options");
    out.field("digits", this.digits);
    out.endObject();
  }
}
