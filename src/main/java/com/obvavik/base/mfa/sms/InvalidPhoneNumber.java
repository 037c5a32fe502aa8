package com.obvavik.base.mfa.sms;

/**
 * Thrown when a phone number is malformed.
 *
 */
public class InvalidPhoneNumber extends Exception {

  public InvalidPhoneNumber(String message) {
    super(message);
  }

}
