package com.obvavik.base.mfa;

import com.obvavik.base.TestWebapp;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The rows the server creates for the MFA tests: a member and its authenticators.
 */
public final class TestAuthenticators {

  /**
   * Only static helpers, so no instances.
   */
  private TestAuthenticators() {
  }

  /**
   * @return the store, once the web-app copy is set up
   * @throws Exception if the set-up fails
   */
  public static Database db() throws Exception {
    // The web-app copy must be set up before the database is opened.
    TestWebapp.setup();
    return Database.open();
  }

  /**
   * @param db       the store
   * @param username a unique username
   * @return the inserted member, Jane Doe with the email address username@example.org
   * @throws DatabaseException if the row can't be stored
   */
  public static Member member(Database db, String username) throws DatabaseException {
    // The email address is made from the username, so each username has to be unique for every
    // test row to insert.
    return new Member().set("username", username).set("firstName", "Jane").set("surname", "Doe")
        .set("email", username + "@example.org").insert(db);
  }

  /**
   * @param db       the store
   * @param member   the member
   * @param type     the type
   * @param publicId a unique public id
   * @param verified whether the member has verified it
   * @param data     the confidential data, or null
   * @return the inserted authenticator
   * @throws DatabaseException if the row can't be stored
   */
  public static Authenticator authenticator(Database db, Member member, AuthenticatorType type, String publicId,
      boolean verified, @Nullable String data) throws DatabaseException {
    Authenticator a = new Authenticator().set("memberId", member.getId()).set("type", type.id()).set("verified", verified);
    a.publicId = publicId;
    // When data is null, no confidential data is set, as for the recovery authenticator in
    // MFATest.
    if (data != null) ConfidentialData.setData(a, data);
    return a.insert(db);
  }
}
