/*
 * Sends and checks SMS verification codes through the Twilio Verify REST API instead of delivering
 * a locally generated code. The constructor builds the send and check endpoint URLs once from a
 * service id and an optional base URL setting. sendCode(Authenticator) applies the shared rate
 * limit, asks Twilio to send an SMS, and then registers a local challenge. verifyChallenge asks
 * Twilio whether the code typed for the authenticator's number is approved. Each HTTP call uses
 * Basic authentication built from the API key and secret.
 */
package com.obvavik.base.mfa.sms;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.MaxCapacityException;
import com.obvavik.base.mfa.core.VerificationCode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Authenticator;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.json.Json;

import org.obvavik.berlioz.furi.Parameters;
import org.obvavik.berlioz.furi.URIParameters;
import org.obvavik.berlioz.furi.URITemplate;
import org.slf4j.LoggerFactory;

public final class TwilioVerify implements SMSProvider {

  private static final String BASE_API = "https://verify.twilio.com/v2/Services";
  private static final String SEND_API = "https://verify.twilio.com/v2/Services/{ServiceId}/Verifications";
  private static final String VERIFY_API = "https://verify.twilio.com/v2/Services/{ServiceId}/VerificationCheck";

  private final String sendApiUrl;
  private final String verifyApiUrl;
  private final String apiKey;
  private final String apiSecret;

  /**
   * Package-private, so instances are created only from within this package; serviceId is
   * substituted into the {ServiceId} placeholder of both endpoint templates.
   */
  TwilioVerify(String apiKey, String apiSecret, String serviceId) {
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;

    Parameters parameters = new URIParameters();
    parameters.set("ServiceId", serviceId);
    // The smsProviderApiURL setting, when present, replaces the default base; only the leading
    // base part of each template is swapped, so the /{ServiceId}/Verifications and
    // /{ServiceId}/VerificationCheck suffixes are kept.
    String baseApi = GlobalSettings.getString("smsProviderApiURL", BASE_API);
    this.sendApiUrl = URITemplate.expand(SEND_API.replace(BASE_API, baseApi), parameters);
    this.verifyApiUrl = URITemplate.expand(VERIFY_API.replace(BASE_API, baseApi), parameters);
  }

  @Override
  public String getName() {
    return "twilio-verify";
  }

  /**
   * Send a SMS to this number via Twilio Verify.
   * 
   * @param to    the number to send to
   * @param code  the verification code to send (not sent to twilio)
   * @return      true if the sending of the code was successful.
   * @throws SMSProviderException in case of error communicating with the API
   */
  @Override
  public boolean sendCode(PhoneNumber to, String code) throws SMSProviderException {
    try {

      HttpClient client = HttpClient.newHttpClient();

      // The body carries only the E164 number and the sms channel, so the code argument never
      // reaches Twilio and the SMS holds a code that Twilio generates itself.
      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(this.sendApiUrl))
          .header("Authorization", basicAuthorizationHeader())
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(
              "To=" + URLEncoder.encode(to.toString(), StandardCharsets.UTF_8) +
                  "&Channel=sms"))
          .build();

      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Only 201 Created counts as sent; any other status returns false rather than throwing, so
      // callers treat it as a plain failure.
      return response.statusCode() == 201;
    } catch (IOException | InterruptedException ex) {
      throw new SMSProviderException(ex);
    }
  }

  /**
   * Verify the verification code sent by the authenticator - via Twilio.
   * 
   * @param to    the number the code was sent to
   * @param code  the verification code to check
   * @return      true if the verification via Twilio Verify was successful.
   * @throws SMSProviderException in case of error communicating with the API
   */
  public boolean verifyCode(PhoneNumber to, String code) throws SMSProviderException {
    try {

      HttpClient client = HttpClient.newHttpClient();

      HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(this.verifyApiUrl))
          .header("Authorization", basicAuthorizationHeader())
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(
              "To=" + URLEncoder.encode(to.toString(), StandardCharsets.UTF_8) +
                  "&Code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)))
          .build();

      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      // Both conditions must hold: HTTP 200 and a JSON status of approved; a missing status
      // defaults to the empty string and so yields false.
      return response.statusCode() == 200
          && "approved".equals(Json.createReader(new StringReader(response.body())).readObject().getString("status", ""));
    } catch (IOException | InterruptedException ex) {
      throw new SMSProviderException(ex);
    }
  }

  @Override
  public ChallengeRequest sendCode(Authenticator authenticator) {
    try {
      PhoneNumber phone = PhoneNumber.fromAuthenticator(authenticator);
      // The rate limit is checked before any HTTP call, so a limited authenticator never triggers
      // an SMS.
      if (ChallengeManager.singleton().hasReachedRateLimit(authenticator)) return ChallengeRequest.rateLimitReached();
      VerificationCode code = VerificationCode.newCode(6, VerificationCode.CodeType.DIGITS_ONLY);
      // The locally generated code is passed along, but sendCode ignores it when building the
      // request.
      boolean sent = this.sendCode(phone, code.code());
      // A failed send returns an error without logging, unlike the exception path below.
      if (!sent) return ChallengeRequest.error();
      // The challenge is registered only after Twilio accepts the send, with 10 passed as its
      // lifetime argument.
      Challenge challengeId = ChallengeManager.singleton().newChallenge(authenticator, 10, code);
      return ChallengeRequest.smsSent(challengeId);
    } catch (InvalidPhoneNumber | SMSProviderException | MaxCapacityException ex) {
      LoggerFactory.getLogger(TwilioVerify.class).error(
          "Unable to send the code due to {}", ex.getMessage(), ex);
      SecurityLog.error(authenticator.isVerified() ?
          SecurityLog.EventType.AUTHENTICATION : SecurityLog.EventType.ACCOUNT_CHANGE,
          "Unable to send code by SMS to {} due to {}", authenticator,
          ex.getMessage());
      return ChallengeRequest.error();
    }
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, String code) {
    try {
      PhoneNumber phone = PhoneNumber.fromAuthenticator(authenticator);
      boolean sent = this.verifyCode(phone, code);
      return sent ? ChallengeResult.SUCCESS : ChallengeResult.FAILURE;
    } catch (InvalidPhoneNumber | SMSProviderException ex) {
      LoggerFactory.getLogger(TwilioVerify.class).error(
          "Unable to verify the code due to {}", ex.getMessage());
      // ERROR is kept separate from FAILURE, which means Twilio answered but did not approve;
      // ERROR covers a bad stored number or a failed API call.
      return ChallengeResult.ERROR;
    }
  }

  private String basicAuthorizationHeader() {
    String credentials = this.apiKey + ":" + this.apiSecret;
    // Builds the header from key:secret in UTF-8, then Base64; for example, key k and secret s
    // give the bytes of k:s and the header Basic azpz.
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

}
