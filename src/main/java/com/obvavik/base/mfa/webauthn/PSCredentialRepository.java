/*
 * Backs the Yubico WebAuthn library's credential lookups with members and authenticators read
 * through Database. Usernames map to members, and member IDs map to and from user handles through
 * WebAuthn.toHandle and WebAuthn.toMemberId. Only verified authenticators are consulted. Caught
 * failures are logged and turned into an empty Optional or Set rather than thrown to the library,
 * so a database error looks the same as an unknown user or credential.
 */
package com.obvavik.base.mfa.webauthn;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;
import com.yubico.webauthn.CredentialRepository;
import com.yubico.webauthn.RegisteredCredential;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.PublicKeyCredentialDescriptor;
import com.yubico.webauthn.data.PublicKeyCredentialType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PSCredentialRepository implements CredentialRepository {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSCredentialRepository.class);

  /**
   * Shared by every lookup; the repository keeps no other per-instance state.
   */
  private final Database db;

  public PSCredentialRepository(Database db) {
    this.db = db;
  }

  @Override
  public Set<PublicKeyCredentialDescriptor> getCredentialIdsForUsername(String username) {
    LOGGER.debug("Invoking: getCredentialIdsForUsername({})", username);

    try {
      Member member = DatabaseQuery.getMemberByUsername(db, username);
      // An unknown username yields an empty set, the same result as a member with no WebAuthn
      // authenticators.
      if (member == null) {
        LOGGER.error("Unable to find member {}", username);
        return Collections.emptySet();
      }

      // Keeps only verified authenticators whose type equals "webauthn", compared
      // case-sensitively.
      List<Authenticator> authenticators = Authenticators.listVerifiedAuthenticatorsForMember(db, member.getId()).stream()
          .filter(authenticator -> authenticator.getType().equals("webauthn"))
          .collect(Collectors.toList());
      LOGGER.debug("Found {} authenticators for ({})", authenticators.size(), username);

      Set<PublicKeyCredentialDescriptor> descriptors = new HashSet<>();
      for (Authenticator authenticator : authenticators) {
        ByteArray id = WebAuthn.getCredentialId(authenticator);
        LOGGER.debug("Authenticators ({}) credential ID={}", authenticator.publicId, id.getBase64Url());
        Set<AuthenticatorTransport> transports = WebAuthn.getTransports(authenticator);
        // Each descriptor carries the stored credential ID and transports and is always of type
        // PUBLIC_KEY; collecting into a HashSet merges descriptors that compare equal.
        PublicKeyCredentialDescriptor descriptor = PublicKeyCredentialDescriptor.builder()
            .id(id)
            .type(PublicKeyCredentialType.PUBLIC_KEY)
            .transports(transports)
            .build();
        descriptors.add(descriptor);
      }
      return descriptors;

    } catch (Exception ex) {
      // Any exception, including runtime ones from the per-authenticator conversions, is logged
      // and answered with an empty set.
      LOGGER.error("Error getting credential descriptors for {}", username, ex);
      return Collections.emptySet();
    }
  }

  @Override
  public Optional<ByteArray> getUserHandleForUsername(String username) {
    LOGGER.debug("Invoking: getUserHandleForUsername({})", username);

    // Only QueryFailedException and UnavailableCryptoException are caught here; any other
    // exception reaches the caller, unlike the lookups that catch Exception.
    try {
      Member member = DatabaseQuery.getMemberByUsername(this.db, username);
      if (member != null) {
        // The handle is derived from the member's numeric ID, and getUsernameForUserHandle
        // reverses it with WebAuthn.toMemberId.
        ByteArray handle = WebAuthn.toHandle(member.getId());
        LOGGER.debug("Member '{}' ({}) has handle '{}'", username, member.getId(), handle.getBase64Url());
        return Optional.of(handle);
      } else {
        LOGGER.debug("No found member for username: {}", username);
      }
    } catch (QueryFailedException | UnavailableCryptoException ex) {
      LOGGER.warn("Failed to get user handle for username: {}", username, ex);
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getUsernameForUserHandle(ByteArray handle) {
    LOGGER.debug("Invoking: getUsernameForUserHandle({})", handle.getBase64Url());

    try {
      // Decodes the handle back to the member ID that toHandle encoded, then resolves the username
      // from that ID.
      long memberId = WebAuthn.toMemberId(handle);
      Member member = DatabaseQuery.getMemberById(this.db, memberId);
      if (member != null) {
        LOGGER.debug("Handle '{}' is '{}' ({})", handle.getBase64Url(), member.getUsername(), memberId);
        return Optional.of(member.getUsername());
      } else {
        LOGGER.debug("No found member for ID: {}", memberId);
      }
    } catch (QueryFailedException | UnavailableCryptoException ex) {
      LOGGER.warn("Failed to get username for user handle", ex);
    }
    return Optional.empty();
  }

  @Override
  public Optional<RegisteredCredential> lookup(ByteArray credentialId, ByteArray handle) {
    LOGGER.debug("Invoking: lookup({}, {})", credentialId.getBase64Url(), handle.getBase64Url());

    try {
      long memberId = WebAuthn.toMemberId(handle);
      // Matches on both member and credential ID, so a credential registered to another member is
      // not returned for this handle.
      Authenticator authenticator = Authenticators.getVerifiedAuthenticatorForMemberCredentialId(this.db, memberId, credentialId.getBytes());
      if (authenticator != null) {
        byte[] publicKey = authenticator.getPublicKey();
        // The assert runs only when assertions are enabled with -ea; a failure is then an
        // AssertionError, which the catch of Exception below does not handle.
        assert publicKey != null : "Public key of verified Webauthn should be never be null";

        RegisteredCredential registeredCredential = RegisteredCredential.builder()
            .credentialId(credentialId)
            .userHandle(handle)
            .publicKeyCose(new ByteArray(publicKey))
            .signatureCount(authenticator.getSignCount())
            .build();
        LOGGER.debug("Found credentials {} for handle '{}'", credentialId, handle.getBase64Url());
        return Optional.of(registeredCredential);
      } else {
        LOGGER.warn("Unable to find registered credentials");
      }
    } catch (Exception ex) {
      LOGGER.warn("Failed to get lookup registered credentials", ex);
    }
    return Optional.empty();
  }

  @Override
  public Set<RegisteredCredential> lookupAll(ByteArray credentialId) {
    LOGGER.debug("Invoking: lookupAll({})", credentialId.getBase64Url());

    try {
      // Unlike lookup, this searches the credential ID across all members, giving one credential
      // per matching verified authenticator, each with its own member's handle.
      List<Authenticator> authenticators = Authenticators.listVerifiedWebauthnAuthenticatorsByCredentialId(this.db, credentialId.getBytes());
      LOGGER.debug("Found {} authenticators matching credentials '{}'", authenticators.size(), credentialId);

      Set<RegisteredCredential> credentials = new HashSet<>();
      for (Authenticator authenticator : authenticators) {
        ByteArray handle = WebAuthn.toHandle(authenticator.getMemberId());

        byte[] publicKey = authenticator.getPublicKey();
        assert publicKey != null : "Public key of verified Webauthn should be never be null";

        RegisteredCredential registeredCredential = RegisteredCredential.builder()
            .credentialId(credentialId)
            .userHandle(handle)
            .publicKeyCose(new ByteArray(publicKey))
            .signatureCount(authenticator.getSignCount())
            .build();
        credentials.add(registeredCredential);
      }
      return credentials;

    } catch (Exception ex) {
      LOGGER.warn("Failed to get lookup registered credentials", ex);
      return Collections.emptySet();
    }
  }

}
