package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;
import com.yubico.webauthn.AssertionRequest;
import com.yubico.webauthn.AssertionResult;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.FinishAssertionOptions;
import com.yubico.webauthn.FinishRegistrationOptions;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.RegistrationResult;
import com.yubico.webauthn.RelyingParty;
import com.yubico.webauthn.StartAssertionOptions;
import com.yubico.webauthn.StartRegistrationOptions;
import com.yubico.webauthn.data.AttestationConveyancePreference;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.AuthenticatorAttachment;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.AuthenticatorSelectionCriteria;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.PublicKeyCredentialCreationOptions;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.PublicKeyCredentialRequestOptions;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.ResidentKeyRequirement;
import com.yubico.webauthn.data.UserIdentity;
import com.yubico.webauthn.data.UserVerificationRequirement;
import com.yubico.webauthn.exception.AssertionFailedException;

import java.security.Security;
import java.util.Optional;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAuthnManager implements ChallengeIssuer, ChallengeVerifier {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebAuthnManager.class);

  /**
   * How long the challenge sent is valid for, in minutes.
   */
  private static final int TTL_MINUTES = 6;

  static {
    // install BouncyCastle provider
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  /**
   * The relying party implementation for ObvaVik.
   */
  private final RelyingParty rp;

  /**
   * Datastore object for direct modifications (like updating authenticators)
   */
  private Database db;

  /**
   * Creates a new WebAuthn manager.
   *
   * @param db The database to store the relevant data in
   */
  public WebAuthnManager(Database db) {
    RelyingPartyIdentity rpIdentity = WebAuthn.getRelyingPartyIdentity();
    PSCredentialRepository credentialRepository = new PSCredentialRepository(db);
    rp = RelyingParty.builder()
          .identity(rpIdentity)
          .credentialRepository(credentialRepository)
          .origins(WebAuthn.getOrigins())
          .attestationConveyancePreference(Optional.of(AttestationConveyancePreference.DIRECT))
          .allowOriginPort(true)
          .allowOriginSubdomain(false)
          .allowUntrustedAttestation(true)
          .validateSignatureCounter(true)
          .build();
    this.db = db;
  }

  /**
   * Implement the ChallengeIssuer interface to issue a challenge.
   * @return the generated Challenge
   */
  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    if (authenticator.isVerified()) {
      return sendAuthenticationChallenge(authenticator, member);
    } else {
      return sendRegistrationChallenge(authenticator, member);
    }
  }

  /**
   * Initiate a new challenge for key registration
   *
   * @return the corresponding challenge request, or an error request if the challenge could not be created
   */
  public ChallengeRequest sendRegistrationChallenge(Authenticator authenticator, Member member) {
    LOGGER.debug("Preparing registration challenge for {} ({}) with {}", member.getUsername(), member.getId(), authenticator);

    Challenge challenge;
    try {
      ResidentKeyRequirement residentKeyRequirement = ResidentKeyRequirement.DISCOURAGED;
      AuthenticatorAttachment attachment = WebAuthn.getAttachment(authenticator);
      final UserVerificationRequirement userVerification = UserVerificationRequirement.PREFERRED;
      AuthenticatorSelectionCriteria criteria = AuthenticatorSelectionCriteria.builder()
        .authenticatorAttachment(attachment)
        .residentKey(residentKeyRequirement)
        .userVerification(userVerification)
        .build();
      UserIdentity registrationUserId = WebAuthn.toUserIdentity(member);
      PublicKeyCredentialCreationOptions options = rp.startRegistration(
        StartRegistrationOptions.builder()
          .user(registrationUserId)
          .authenticatorSelection(criteria)
          .timeout(TTL_MINUTES * 60000L)
          .build()
      );

      // Create the challenge data
      String[] hints = WebAuthn.getHints(authenticator);
      PublicKeyCreation data = new PublicKeyCreation(options, hints);

      // Store challenge in the manager
      challenge = ChallengeManager.singleton().newChallenge(authenticator, TTL_MINUTES, data);

      LOGGER.debug("Sending registration challenge {} for {} ({})", challenge.getId(), member.getUsername(), member.getId());

    }
    catch (Exception ex) {
      LOGGER.error("Unable to create challenge: {}", ex.getMessage(), ex);
      return ChallengeRequest.error();
    }
    return ChallengeRequest.publicKey(challenge);
  }

  /**
   * Initiate a new challenge for key assertion
   *
   * @return the corresponding challenge request, or an error request if the challenge could not be created
   */
  public ChallengeRequest sendAuthenticationChallenge(Authenticator authenticator, Member member) {
    LOGGER.debug("Preparing authentication challenge for {} ({}) with {}", member.getUsername(), member.getId(), authenticator);

    Challenge challenge;
    try {

      String username = member.getUsername();
      AssertionRequest assertionRequest = rp.startAssertion(
        StartAssertionOptions.builder()
          .username(username)
          .timeout(TTL_MINUTES * 60000L)
          .build());

      // Create the challenge data
      PublicKeyRequest data = new PublicKeyRequest(
          assertionRequest.getPublicKeyCredentialRequestOptions());

      // Store challenge in the manager
      challenge = ChallengeManager.singleton().newChallenge(authenticator, TTL_MINUTES, data);

      LOGGER.debug("Sending authentication challenge {} for {} ({})", challenge.getId(), member.getUsername(), member.getId());

    }
    catch (Exception ex) {
      LOGGER.error("Unable to create authentication challenge: {}", ex.getMessage(), ex);
      return ChallengeRequest.error();
    }
    return ChallengeRequest.publicKey(challenge);
  }

  /**
   * Verify the challenge response from the authenticator.
   *
   * <p>Remove the challenge ID stored in session to prevent replay attacks</p>.
   *
   * @param authenticator The authenticator
   * @param challenge     The challenge contents to match with the data received
   * @param credentialJson The JSON string describing the response to the challenge
   *
   * @return The challenge result
   */
  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, Challenge challenge, String credentialJson) {
    if (authenticator.isVerified()) {
      return verifyAuthentication(authenticator, challenge, credentialJson);
    } else {
      return verifyRegistration(authenticator, challenge, credentialJson);
    }
  }

  /**
   * Verify the challenge response from the authenticator.
   *
   * <p>Remove the challenge ID stored in session to prevent replay attacks</p>.
   *
   * @param authenticator The authenticator
   * @param challenge     The challenge contents to match with the data received
   * @param credentialJson The JSON string describing the response to the challenge
   *
   * @return The challenge result
   */
  public ChallengeResult verifyRegistration(Authenticator authenticator, Challenge challenge, String credentialJson) {
    LOGGER.debug("Verifying registration challenge {} with {} for {}", challenge.getId(), authenticator, authenticator.getMemberId());

    ChallengeManager manager = ChallengeManager.singleton();

    // Extract credentials creation options from challenge
    PublicKeyCreation data = (PublicKeyCreation)challenge.getData();
    if (data == null)
      return ChallengeResult.INVALID_CHALLENGE;
    PublicKeyCredentialCreationOptions options = data.getPublicKeyCredentialCreationOptions();

    try {
      // Parse the response from the JSON and finish the registration
      PublicKeyCredential<
               AuthenticatorAttestationResponse,
               ClientRegistrationExtensionOutputs> credential = WebAuthn.parseRegistrationResponseJson(credentialJson);

      RegistrationResult result = rp.finishRegistration(
        FinishRegistrationOptions.builder()
                                 .request(options)
                                 .response(credential)
                                 .build()
      );

      // Ensure that the member id stored in the user identity is the same as previously
      long memberId = WebAuthn.toMemberId(data.getPublicKeyCredentialCreationOptions().getUser().getId());
      if (memberId != authenticator.getMemberId().longValue()) {
        return ChallengeResult.INVALID_CHALLENGE;
      }

      // Get the UserIdentity from the options
      UserIdentity userIdentity = options.getUser();

      // Removes the challenge so user can't keep trying
      manager.invalidate(challenge.getId());

      ByteArray credentialId = result.getKeyId().getId();
      RegisteredCredential registeredCredential = RegisteredCredential.builder()
        .credentialId(credentialId)
        .userHandle(userIdentity.getId())
        .publicKeyCose(result.getPublicKeyCose())
        .signatureCount(result.getSignatureCount())
        .build();
      PublicKeyCredentialDescriptor descriptor = result.getKeyId();

      // Add the information on the authenticator
      WebAuthn.setCredentialId(authenticator, credentialId);
      WebAuthn.setTransports(authenticator, descriptor.getTransports().orElse(null));
      authenticator.setPublicKey(registeredCredential.getPublicKeyCose().getBytes());
      authenticator.setSignCount(result.getSignatureCount());
      authenticator.setName(WebAuthn.toName(credential));

    } catch (Exception ex) {
      LOGGER.warn("Failed to verify challenge: {}", challenge.getId(), ex);
      return ChallengeResult.ERROR;
    }
    return ChallengeResult.SUCCESS;
  }

  /**
   * Verify the challenge response from the authenticator.
   *
   * <p>Remove the challenge ID stored in session to prevent replay attacks</p>.
   *
   * @param authenticator The authenticator
   * @param challenge     The challenge contents to match with the data received
   * @param credentialJson The JSON string describing the response to the challenge
   *
   * @return The challenge result
   */
  public ChallengeResult verifyAuthentication(Authenticator authenticator, Challenge challenge, String credentialJson) {
    LOGGER.debug("Verifying authentication challenge {} with {} for {}",
        challenge.getId(),
        authenticator,
        authenticator.getMemberId());

    ChallengeManager manager = ChallengeManager.singleton();

    // Extract credentials request options from challenge
    PublicKeyRequest data = (PublicKeyRequest) challenge.getData();
    if (data == null)
      return ChallengeResult.INVALID_CHALLENGE;
    PublicKeyCredentialRequestOptions options = data.getPublicKeyCredentialRequestOptions();

    try {
      PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> credential = WebAuthn.parseAssertionResponseJson(credentialJson);

      // Add user handle to the request
      AssertionRequest request = AssertionRequest.builder()
        .publicKeyCredentialRequestOptions(options)
        .userHandle(WebAuthn.toHandle(authenticator.getMemberId()))
        .build();

      AssertionResult result = rp.finishAssertion(
        FinishAssertionOptions.builder()
                              .request(request)
                              .response(credential)
                              .build()
      );

      credential.getResponse().getParsedAuthenticatorData();

      // Removes the challenge so user can't keep trying
      manager.invalidate(challenge.getId());

      if (result.isSuccess()) {
        // Update the signature count
        updateSignatureCount(result);

        // update the signature count
        authenticator.setSignCount(result.getSignatureCount());

      } else {
        // Assertion failed! Possibly a cloned authenticator
        return ChallengeResult.FAILURE;
      }
    }
    catch (AssertionFailedException ex) {
      LOGGER.warn("Failed to verify challenge: {} due to {}", challenge.getId(), ex.getMessage());
      return ChallengeResult.ERROR;
    }
    catch (Exception ex) {
      LOGGER.error("Failed to verify challenge: {}", challenge.getId(), ex);
      return ChallengeResult.ERROR;
    }
    return ChallengeResult.SUCCESS;
  }

  private void updateSignatureCount(AssertionResult result) {
    try {
      RegisteredCredential rc = result.getCredential();
      String username = result.getUsername();

      CredentialRepository repo = rp.getCredentialRepository();

      ByteArray handle = repo.getUserHandleForUsername(username).get();
      long memberId = WebAuthn.toMemberId(handle);

      Authenticator auth = Authenticators.getVerifiedAuthenticatorForMemberCredentialId(
          this.db,
          memberId,
          rc.getCredentialId().getBytes());

      // Only looks up the authenticator, the sign count is not stored here
      LOGGER.error("Found: {}", auth);

    }
    catch (Exception ex) {
      LOGGER.error("Unable to update signature count: {}", ex.getMessage(), ex);
    }
  }

}
