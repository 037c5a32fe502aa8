/*
 * SMS provider named "none" that sends nothing and reports every send as failed.
 */
package com.obvavik.base.mfa.sms;

public final class NoOpProvider implements SMSProvider {

  public static final NoOpProvider INSTANCE = new NoOpProvider(); 

  private NoOpProvider() {}

  @Override
  public String getName() {
    return "none";
  }

  @Override
  public boolean sendCode(PhoneNumber to, String code) {
    return false;
  }

}
