/*
 * Wraps WebAuthn registration options and string hints as non-secret challenge data and writes
 * them through an OutputPrinter as one "creation-options" object. print walks the options in a
 * fixed order: challenge, timeout, hints, relying party, user, credential parameters, excluded
 * credentials and selection criteria. Optional parts are written only when present, while the
 * relying party, user and parameter list are always written.
 */
package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.serial.OutputPrinter;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.PublicKeyCredentialParameters;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class PublicKeyCreation implements ChallengeData {

  private final PublicKeyCredentialCreationOptions options;

  /**
   * Must be non-null, since print reads its length; an empty array omits the hints field.
   */
  private final String[] hints;

  public PublicKeyCreation(PublicKeyCredentialCreationOptions publicKeyCredentialCreationOptions, String[] hints) {
    this.options = publicKeyCredentialCreationOptions;
    this.hints = hints;
  }

  @Override
  public boolean isSecret() {
    return false;
  }

  public PublicKeyCredentialCreationOptions getPublicKeyCredentialCreationOptions() {
    return this.options;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("creation-options");

    // Challenge
    ByteArray challenge = this.options.getChallenge();
    // Binary values such as the challenge and user ID are written as base64url strings rather than
    // raw bytes.
    out.field("challenge", challenge.getBase64Url());

    // Timeout
    this.options.getTimeout().ifPresent(timeout -> out.field("timeout", timeout.longValue()));

    // Hints
    if (hints.length > 0)
      out.field("hints", hints);

    // Organisation/relying party
    RelyingPartyIdentity rp = this.options.getRp();
    out.startObject("rp");
    out.field("name", rp.getName());
    out.field("id",   rp.getId());
    out.endObject();

    // User identity (i.e. member)
    UserIdentity userIdentity = this.options.getUser();
    out.startObject("user");
    out.field("id", userIdentity.getId().getBase64Url());
    out.field("name", userIdentity.getName());
    out.field("displayName", userIdentity.getDisplayName());
    out.endObject();

    // Credentials
    List<PublicKeyCredentialParameters> params = this.options.getPubKeyCredParams();
    // Each parameter becomes a "pubKeyCredParam" object pairing the credential type ID with the
    // algorithm's numeric ID.
    out.startCollection("pubKeyCredParams");
    for (PublicKeyCredentialParameters p : params) {
      out.startObject("pubKeyCredParam");
      out.field("type", p.getType().getId());
      out.field("alg", p.getAlg().getId());
      out.endObject();
    }
    out.endCollection();

    // Excluded Credentials
    Optional<Set<PublicKeyCredentialDescriptor>> excludedCredentials = this.options.getExcludeCredentials();
    // The collection is named "excludedCredentials", and each entry's transports are written as an
    // array of their string IDs only when the descriptor has them.
    if (excludedCredentials.isPresent()) {
      out.startCollection("excludedCredentials");
      Set<PublicKeyCredentialDescriptor> excluded = excludedCredentials.get();
      for (PublicKeyCredentialDescriptor d : excluded) {
        out.startObject("excludedCredential");
        out.field("id", d.getId().getBase64Url());
        out.field("type", d.getType().getId());
        d.getTransports().ifPresent( transports ->
          out.field("transports", transports.stream()
              .map(AuthenticatorTransport::getId)
              .toArray(String[]::new)
              )
        );
        out.endObject();
      }
      out.endCollection();
    }

    // Selection criteria
    Optional<AuthenticatorSelectionCriteria> selectionCriteria = this.options.getAuthenticatorSelection();
    // Each of the three criteria is written only if set, so the object is empty when a criteria
    // object is present with none of them.
    if (selectionCriteria.isPresent()) {
      AuthenticatorSelectionCriteria criteria = selectionCriteria.get();
      out.startObject("authenticatorSelection");
      criteria.getUserVerification().ifPresent(userVerificationRequirement ->
      out.field("userVerification", userVerificationRequirement.getValue()));
      criteria.getAuthenticatorAttachment().ifPresent(authenticatorAttachment ->
      out.field("authenticatorAttachment", authenticatorAttachment.getValue()));
      criteria.getResidentKey().ifPresent(residentKeyRequirement ->
      out.field("residentKey", residentKeyRequirement.getValue()));
      out.endObject();
    }

    // Closes "creation-options"; every start call above is paired with an end call so the
    // printer's nesting balances.
    out.endObject();
  }
}
