/*
 * Picks the SMS provider from global settings on each getDefault call. It builds a new instance
 * for console-test or twilio-verify and otherwise falls back to the shared no-op provider.
 */
package com.obvavik.base.mfa.sms;

import com.obvavik.common.properties.GlobalSettings;

public final class SMSProviders {

  private SMSProviders() {
  }

  public boolean hasProvider() {
    // Identity comparison works because the fallback is always the single NoOpProvider instance,
    // while configured providers are new objects.
    return getDefault() != NoOpProvider.INSTANCE;
  }

  public static SMSProvider getDefault() {
    String provider = GlobalSettings.getString("smsProvider", "");
    String apiKey = GlobalSettings.getString("smsProviderApiKey", "");
    String apiSecret= GlobalSettings.getString("smsProviderApiSecret", "");
    String serviceId = GlobalSettings.getString("smsProviderServiceId", "");
    // Names are matched exactly and case-sensitively; an empty or unknown name falls through to
    // the no-op provider.
    if ("console-test".equals(provider)) return new ConsoleTestProvider();
    if ("twilio-verify".equals(provider)) return new TwilioVerify(apiKey, apiSecret, serviceId);

    // None found
    return NoOpProvider.INSTANCE;
  }
}
