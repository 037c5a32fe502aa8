/*
 * Backup-code step of multi-factor authentication. issueChallenge sends nothing: after the shared
 * rate-limit check it only registers a data-less challenge. For a verified authenticator,
 * verifyChallenge parses the stored codes and consumes the matching one. It then renames the
 * authenticator with the remaining count, writes the shortened list back and invalidates the
 * challenge. For an unverified authenticator it returns SUCCESS without comparing any code.
 */
package com.obvavik.base.mfa.recovery;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeData;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.core.MaxCapacityException;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup OTPs verifier.
 *
 */
public class BackupOTP implements ChallengeIssuer, ChallengeVerifier {

  public static final Logger LOGGER = LoggerFactory.getLogger(BackupOTP.class);

  /**
   * Implementation of ChallengeData that never contains data.
   */
  private static final ChallengeData NONE = () -> true;

  /**
   * The database.
   */
  private final Database db;

  /**
   * Create a new Backup OTPs verifier.
   * 
   * @param db The database.
   */
  public BackupOTP(Database db) {
    this.db = db;
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member actor) {
    try {
      ChallengeManager manager = ChallengeManager.singleton();
      if (manager.hasReachedRateLimit(authenticator)) return ChallengeRequest.rateLimitReached();
      // Lifetime of 20 minutes; no data is attached because the code is checked against the stored
      // list, not the challenge.
      Challenge challengeId = manager.newChallenge(authenticator, 20, NONE);
      return ChallengeRequest.ready(challengeId);
    } catch (MaxCapacityException ex) {
      return ChallengeRequest.error();
    }
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, Challenge challengeId, String code) {
    // Only verified authenticators are checked against stored codes; any other returns SUCCESS at
    // once.
    if (authenticator.isVerified()) {
      String data = ConfidentialData.getData(authenticator);
      // An authenticator with no stored data cannot match any code.
      if (data == null) return ChallengeResult.FAILURE;
      BackupCodes codes = BackupCodes.parse(data);
      if (codes.hasCode(code)) {
        SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Used backup code as multifactor authentication");
        // Removal affects only this parsed copy; the stored value changes only through setData
        // below.
        codes.invalidate(code);
        // Example: 3 codes with one used gives "Backup codes (2 left)"; using the last one gives
        // the NO CODES LEFT name.
        if (codes.isEmpty()) {
          authenticator.setName("Backup codes - NO CODES LEFT");
        } else {
          authenticator.setName("Backup codes (" + codes.count() + " left)");
        }
        // Stores the remaining codes joined by commas, so a used code no longer parses back.
        ConfidentialData.setData(authenticator, codes.asData());
        ChallengeManager.singleton().invalidate(challengeId.getId());
        return ChallengeResult.SUCCESS;
      }
      // A non-matching code leaves both the stored list and the challenge unchanged.
      return ChallengeResult.FAILURE;
    }
    return ChallengeResult.SUCCESS;
  }

}
