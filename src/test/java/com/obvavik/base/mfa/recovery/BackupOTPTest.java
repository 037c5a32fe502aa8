/*
 * Creates two backup codes, stores them comma-joined as a recovery authenticator's data, and
 * spends them through MFA in turn. Each success removes the spent code from the data and renames
 * the authenticator with the count left. A code that has been spent fails afterwards.
 */
package com.obvavik.base.mfa.recovery;

import static com.obvavik.base.mfa.TestAuthenticators.authenticator;
import static com.obvavik.base.mfa.TestAuthenticators.member;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.TestAuthenticators;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Signs in with backup codes: each code is spent once, the rest are kept.
 */
class BackupOTPTest {

  @AfterAll
  static void destroy() {
    ChallengeManager.singleton().destroy();
  }

  @Test
  void backupCodes() throws Exception {
    Database db = TestAuthenticators.db();
    Member m = member(db, "backup-member");
    BackupCodes codes = BackupCodes.newBackupCodes(2);
    // asData joins the codes with commas, so splitting gives them back in order.
    String[] code = codes.asData().split(",");
    assertEquals(2, code.length);
    Authenticator a = authenticator(db, m, AuthenticatorType.RECOVERY, "backup-codes", true, codes.asData());

    assertEquals(ChallengeResult.SUCCESS, verify(db, a, m, code[0]));
    assertEquals("Backup codes (1 left)", a.getName());
    // After code[0] is spent, only code[1] remains in the data.
    assertEquals(code[1], ConfidentialData.getData(a));
    assertEquals(ChallengeResult.FAILURE, verify(db, a, m, code[0]));
    assertEquals(ChallengeResult.SUCCESS, verify(db, a, m, code[1]));
    assertEquals("Backup codes - NO CODES LEFT", a.getName());
    assertEquals(ChallengeResult.FAILURE, verify(db, a, m, code[1]));
    db.close();
  }

  /**
   * Issues a fresh challenge for each try; a recovery authenticator's request is ready at once, so
   * its id can be verified straight away.
   */
  private static ChallengeResult verify(Database db, Authenticator a, Member m, String code) {
    ChallengeRequest request = MFA.createChallenge(db, a, m);
    assertEquals("ready", request.getStatusId());
    return MFA.verify(db, a, request.getChallenge().getId(), code);
  }
}
