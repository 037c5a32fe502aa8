package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that is used to collect the required claims for OpenID.
 *
 */
public final class ClaimsProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClaimsProvider.class);

  /**
   * Returns the claims for the specified member id
   * @param db   The database connection
   * @param memberId   The member id
   * @param scopes  The list of scopes
   * @return The corresponding claims
   */
  public JWTClaimSet getClaims(Database db, Long memberId, Set<Scope> scopes) {

    JWTClaimSet claims = new JWTClaimSet();
    Transaction tr = new Transaction(db);
    try {

      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (scopes.contains(Scope.PROFILE) && member != null) {
        // The "name" value is the concatenation of first name and last name with a single space in between.
        claims.addClaim("name", member.getFirstName()+" "+member.getSurname());
        claims.addClaim("given_name", member.getFirstName());
        claims.addClaim("family_name", member.getSurname());
        // The "preferred_username" value is always the username
        claims.addClaim("preferred_username", member.getUsername());
      }

      if (scopes.contains(Scope.EMAIL) && member != null) {
        claims.addClaim("email", member.getEmail());
      }

    } catch (QueryFailedException ex) {
      tr.abort();
    } finally {
      try {
        tr.commit();
      } catch (CommitTransactionException e) {
        LOGGER.error("Unable to provide open ID claims", e);
      }
    }

    return claims;

  }

}
