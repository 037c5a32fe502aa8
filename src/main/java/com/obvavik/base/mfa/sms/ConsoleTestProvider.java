package com.obvavik.base.mfa.sms;

/**
 * SMS provider that sends no SMS but logs the code.
 * 
 * <p>This class can help test the software quickly and easily
 */
public class ConsoleTestProvider implements SMSProvider {

  @Override
  public String getName() {
    return "console-test";
  }

  @Override
  public boolean sendCode(PhoneNumber number, String code) {
    System.out.println("Sending code: " + code + " to number: " + number);
    return true;
  }

}
