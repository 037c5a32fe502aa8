/*
 * Checked IOException that wraps the cause of a failed SMS provider call.
 */
package com.obvavik.base.mfa.sms;

import java.io.IOException;

/**
 * Error when sending SMS.
 *
 */
public class SMSProviderException extends IOException {

  public SMSProviderException(Exception reason) {
    super(reason);
  }
}
