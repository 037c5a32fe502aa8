/*
 * Wraps WebAuthn assertion request options, required to be non-null, as non-secret challenge data
 * and prints them as one "request-options" object. Challenge and relying party ID are always
 * written; timeout, user verification and allowed credentials only when present; and an
 * "extensions" object comes last.
 */
package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.serial.OutputPrinter;
import com.yubico.webauthn.data.AssertionExtensionInputs;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.PublicKeyCredentialRequestOptions;

import java.util.Objects;

public final class PublicKeyRequest implements ChallengeData {

  private final PublicKeyCredentialRequestOptions options;

  public PublicKeyRequest(PublicKeyCredentialRequestOptions options) {
    this.options = Objects.requireNonNull(options);
  }

  @Override
  public boolean isSecret() {
    return false;
  }

  public PublicKeyCredentialRequestOptions getPublicKeyCredentialRequestOptions() {
    return this.options;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("request-options");
    out.field("challenge", this.options.getChallenge().getBase64Url());
    out.field("rpId", this.options.getRpId());
    this.options.getTimeout().ifPresent(timeout ->
    out.field("timeout", timeout.longValue()));
    this.options.getUserVerification().ifPresent(userVerification ->
    out.field("userVerification", userVerification.getValue()));
    // Each allowed credential becomes a "descriptor" object with a base64url ID, a type ID and,
    // when known, its transports as string IDs.
    this.options.getAllowCredentials().ifPresent(allowCredentials -> {
      out.startCollection("allowCredentials");
      for (PublicKeyCredentialDescriptor descriptor : allowCredentials) {
        out.startObject("descriptor");
        out.field("id", descriptor.getId().getBase64Url());
        out.field("type", descriptor.getType().getId());
        descriptor.getTransports().ifPresent(transports -> {
          String[] transportIds = transports.stream().map(AuthenticatorTransport::getId).
          toArray(String[]::new);
          out.field("transports", transportIds);
        });
        out.endObject();
      }
      out.endCollection();
    });
    AssertionExtensionInputs extensions = this.options.getExtensions();
    // The extensions object is always written, even when it ends up empty because no app ID is set
    // and uvm is false.
    out.startObject("extensions");
    extensions.getAppid().ifPresent(appId -> out.field("appId", appId.getId()));
    // uvm is written only as true; a false flag is omitted rather than printed.
    if (extensions.getUvm())
      out.field("uvm", true);
    out.endObject();
    out.endObject();
  }
}
