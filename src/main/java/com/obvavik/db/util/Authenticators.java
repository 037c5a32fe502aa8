package com.obvavik.db.util;

import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Queries on the MFA authenticators of members.
 */
@NonNullByDefault
public final class Authenticators {

  /** The type of WebAuthn (security key or passkey) authenticators. */
  private static final String WEBAUTHN = "webauthn";

  private Authenticators() {}

  /**
   * Returns the authenticator of a member with the given public id, verified or not.
   *
   * @param db       The database
   * @param memberId The id of the member
   * @param publicId The public id of the authenticator
   * @return the authenticator or <code>null</code>
   * @throws QueryFailedException If the query fails
   */
  public static @Nullable Authenticator getAuthenticator(Database db, @Nullable Long memberId, @Nullable String publicId)
      throws QueryFailedException {
    return db.rows(Authenticator.class).stream()
        .filter(a -> Objects.equals(a.getMemberId(), memberId) && publicId != null && publicId.equals(a.getPublicId()))
        .findFirst().orElse(null);
  }

  /**
   * Lists the verified authenticators of a member.
   *
   * @param db       The database
   * @param memberId The id of the member
   * @return the authenticators in ascending id order
   * @throws QueryFailedException If the query fails
   */
  public static List<Authenticator> listVerifiedAuthenticatorsForMember(Database db, Long memberId) throws QueryFailedException {
    return db.rows(Authenticator.class).stream()
        .filter(a -> a.isVerified() && memberId.equals(a.getMemberId())).collect(Collectors.toList());
  }

  /**
   * Returns the verified authenticator of a member with the given credential id.
   *
   * @param db           The database
   * @param memberId     The id of the member
   * @param credentialId The credential id
   * @return the authenticator or <code>null</code>
   * @throws QueryFailedException If the query fails
   */
  public static @Nullable Authenticator getVerifiedAuthenticatorForMemberCredentialId(Database db, long memberId, byte[] credentialId)
      throws QueryFailedException {
    return listVerifiedAuthenticatorsForMember(db, memberId).stream()
        .filter(a -> Arrays.equals(a.getCredentialId(), credentialId)).findFirst().orElse(null);
  }

  /**
   * Lists the verified WebAuthn authenticators with the given credential id, whatever the member.
   *
   * @param db           The database
   * @param credentialId The credential id
   * @return the authenticators in ascending id order
   * @throws QueryFailedException If the query fails
   */
  public static List<Authenticator> listVerifiedWebauthnAuthenticatorsByCredentialId(Database db, byte[] credentialId)
      throws QueryFailedException {
    return db.rows(Authenticator.class).stream()
        .filter(a -> a.isVerified() && WEBAUTHN.equals(a.getType()) && Arrays.equals(a.getCredentialId(), credentialId))
        .collect(Collectors.toList());
  }

}
