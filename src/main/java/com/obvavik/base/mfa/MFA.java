package com.obvavik.base.mfa;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.mail.EmailOTP;
import com.obvavik.base.mfa.recovery.BackupOTP;
import com.obvavik.base.mfa.sms.SMSProviders;
import com.obvavik.base.mfa.totp.TOTPVerifier;
import com.obvavik.base.mfa.webauthn.WebAuthnManager;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.CSRF;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core MFA operations
 *
 * <p>For now, MFA tokens are stored in the user session.
 *
 * <p>If you use a custom challenge handler, you can check for the type of MFA required using {@link #getSupportedTypes()}:
 * <pre>{@code
 * List<String> supported = MFA.getSupportedTypes();
 * if (supported.contains(AuthenticatorType.TOTP.id())) {
 *   // Do stuff
 * }
 * }</pre>
 */
public final class MFA {

  /**
   * The MFA methods supported as IDs.
   */
  private static final List<String> SUPPORTED_TYPES = Arrays.stream(AuthenticatorType.values())
      .map(AuthenticatorType::id)
      .collect(Collectors.toList());

  private static final Logger LOGGER = LoggerFactory.getLogger(MFA.class);

  public static final String SESSION_CHALLENGE = "ps-challenge";
  public static final String SESSION_CHALLENGE_MEMBERID = "ps-challenge-memberid";
  public static final String SESSION_CHALLENGE_REMEMBER = "ps-challenge-remember";
  public static final String SESSION_AUTHENTICATOR = "ps-authenticator";

  private MFA() {}

  /**
   * @return The list of supported MFA methods as defined in the global setting {@code mfaSupport}.
   */
  public static List<String> getSupportedTypes() {
    String allowed = GlobalSettings.get("mfaSupport");
    // Without the setting, every AuthenticatorType is supported.
    if (allowed == null) return SUPPORTED_TYPES;

    // Entries are kept in the setting's order and duplicates are not removed. Entries that fromId
    // does not recognise are dropped, so the result may be empty.
    String[] allowedTypes = allowed.split(",");
    List<String> supported = new ArrayList<>(allowedTypes.length);
    for (String type : allowedTypes) {
      if (AuthenticatorType.fromId(type) != null) {
        supported.add(type);
      }
    }
    return supported;
  }

  /**
   * Whether an ID corresponds to one of the supported types.
   *
   * @param type The MFA ID
   *
   * @return {@code true} if supported, {@code false} otherwise
   */
  public static boolean isSupportedType(@Nullable String type) {
    if (type == null) return false;
    return getSupportedTypes().contains(type);
  }

  /**
   * Verifies the challenge against the challenge response, based on request parameters.
   *
   * <p>The request is expected to contain a "challenge" parameter containing the ID of the challenge
   * to respond to. If the challenge does not match the one specified when the challenge was generated
   * ({@link #challenge(Database, Member, HttpServletRequest, List)}), it is considered invalid.
   *
   * @param req The request
   *
   * @return The result
   */
  public static ChallengeResult checkChallenge(HttpServletRequest req, Database db) {
    ChallengeResult result = ChallengeResult.FAILURE;

    HttpSession session = req.getSession();
    if (session != null && session.getAttribute(MFA.SESSION_CHALLENGE) != null) {

      String challenge = (String)session.getAttribute(MFA.SESSION_CHALLENGE);
      String challengeId = req.getParameter("challenge");
      // A missing "challenge" parameter is null and never equals the stored ID, so it is treated
      // as an invalid challenge.
      if (!challenge.equals(challengeId)) {
        SecurityLog.error(EventType.AUTHENTICATION, "Specified challenge does not match the expected ID: {}", challenge);
        return ChallengeResult.INVALID_CHALLENGE;
      }

      // Set by ensureChallengeSession when the challenge session was created.
      Long memberId = (Long) session.getAttribute(MFA.SESSION_CHALLENGE_MEMBERID);

      // Authenticator saved when the challenge was issued, used for lockout
      String authId = (String)session.getAttribute(MFA.SESSION_AUTHENTICATOR);
      // Lockout is checked before any verification, so a locked authenticator never reaches its
      // verifier and a wrong code against it is not counted again.
      if (AccountLockout.isAuthenticatorLocked(authId)) {
        SecurityLog.warn(EventType.AUTHENTICATION, "Specified authenticator is locked: {}", authId);
        return ChallengeResult.LOCKED_OUT;
      }

      // Verification Code: either parameter name can be used
      String code = req.getParameter("code");
      String credential = req.getParameter("credential");

      try {
        Authenticator authenticator = Authenticators.getAuthenticator(db, memberId, authId);
        if (authenticator == null) {
          SecurityLog.error(EventType.AUTHENTICATION, "Specified authenticator not registered to this user");
          return ChallengeResult.INVALID_CHALLENGE;
        }
        // "code" takes precedence. "credential" is used only when "code" is absent.
        result = verify(db, authenticator, challengeId, (code != null) ? code : credential);
        if (result.isSuccessful()) {
          SecurityLog.info(EventType.AUTHENTICATION, "Successfully verified {} challenge of {}", authenticator.getType(), authenticator.getName());
          // A success clears the lockout state and a failure is counted toward it.
          AccountLockout.unlockAuthenticator(authId);
        } else {
          SecurityLog.warn(EventType.AUTHENTICATION, "Verification failed for {} challenge of {}", authenticator.getType(), authenticator.getName());
          AccountLockout.badAuthenticator(authId);
        }
      } catch (DatabaseException ex) {
        // The result stays FAILURE when the authenticator cannot be loaded.
        SecurityLog.error(EventType.AUTHENTICATION, "Unable to load authenticators for member: {}", memberId, ex);
        LOGGER.error("Unable to load authenticators for member: {}", memberId, ex);
      }

      return result;
    }

    // Also reached when getSession() has just created a session, since it cannot hold a challenge
    // yet.
    SecurityLog.warn(EventType.AUTHENTICATION, "Attempted to access challenge without a challenge session");
    return ChallengeResult.INVALID_CHALLENGE;
  }

  /**
   * Creates a challenge using the specified authenticator.
   *
   * @param db Database to use if needed during processing
   * @param authenticator The selected authenticator
   * @param member The related member
   *
   * @return The request structure with the challenge that was attempted
   *   See {@link ChallengeRequest#isSuccessful()} to see if the challenge was started
   */
  public static ChallengeRequest createChallenge(Database db, Authenticator authenticator, Member member) {
    ChallengeManager manager = ChallengeManager.singleton();
    // A pending challenge for this authenticator is returned as is, so repeated requests reuse it
    // instead of issuing a new one.
    Challenge challenge = manager.getCurrentForAuthenticator(authenticator.getPublicId());
    if (challenge != null)
      return ChallengeRequest.ready(challenge);

    // fromId can return null for an unknown type. getIssuer then returns an issuer that always
    // reports an error.
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    ChallengeIssuer issuer = getIssuer(db, type);
    try {
      return issuer.issueChallenge(authenticator, member);
    } catch (Exception ex) {
      SecurityLog.error(EventType.AUTHENTICATION, "Error while creating challenge for authenticator: {}", authenticator.getPublicId());
      LOGGER.error("Unable to create challenge for authenticator: {}", authenticator.getPublicId(), ex);
    }

    return ChallengeRequest.error();
  }

  private static ChallengeIssuer getIssuer(Database db, @Nullable AuthenticatorType type) {
    if (type == AuthenticatorType.TOTP) return new TOTPVerifier();
    if (type == AuthenticatorType.RECOVERY) return new BackupOTP(db);
    if (type == AuthenticatorType.EMAIL_OTP) return new EmailOTP(db);
    if (type == AuthenticatorType.SMS_OTP) return SMSProviders.getDefault();
    // Each type gets a new instance per call, except SMS, which uses the default provider.
    if (type == AuthenticatorType.WEBAUTHN) return new WebAuthnManager(db);

    // Return a generic implementation to prevent null checks
    return (authenticator, member) -> ChallengeRequest.error();
  }

  /**
   * Verifies the challenge response using the specified authenticator.
   *
   * @param db Database (used by some MFA methods internally)
   * @param authenticator The authenticator attempting the challenge
   * @param challengeId The challenge ID
   * @param code The challenge response
   *
   * @return Whether the MFA succeeded
   */
  public static ChallengeResult verify(Database db, Authenticator authenticator, String challengeId, String code) {
    // An unknown type gets a verifier that always answers INVALID_CHALLENGE.
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    ChallengeVerifier verifier = getVerifier(db, type);
    try {
      ChallengeResult result = verifier.verifyChallenge(authenticator, challengeId, code);
      // Update last usage if challenge was accepted
      if (result.isSuccessful()) {
        // Only the in-memory date is updated here. selectAuthenticator relies on this date to
        // choose the default authenticator.
        authenticator.setLastUsed(new Date());
      }
      // Any exception from the verifier yields ERROR rather than FAILURE.
      return result;
    } catch (Exception ex) {
      SecurityLog.error(EventType.AUTHENTICATION, "Error while verifying challenge for authenticator");
      LOGGER.error("Unable to verify challenge for authenticator: {}", authenticator.getId(), ex);
    }

    // Failed verification in case of error
    return ChallengeResult.ERROR;
  }

  private static ChallengeVerifier getVerifier(Database db, @Nullable AuthenticatorType type) {
    if (type == AuthenticatorType.TOTP) return new TOTPVerifier();
    if (type == AuthenticatorType.RECOVERY) return new BackupOTP(db);
    if (type == AuthenticatorType.EMAIL_OTP) return new EmailOTP(db);
    if (type == AuthenticatorType.SMS_OTP) return SMSProviders.getDefault();
    if (type == AuthenticatorType.WEBAUTHN) return new WebAuthnManager(db);

    // Return a generic implementation to prevent null checks
    return (authenticator, challengeId, response) -> ChallengeResult.INVALID_CHALLENGE;
  }

  /**
   * Initiates the MFA challenge workflow.
   *
   * <p>If no authenticator is specified, the default (most recently used) authenticator is used.
   * If an authenticator ID is provided, it will be used instead of the default, unless invalid.
   *
   * <p>Clients are expected to keep track of the challenge ID and respond using {@link #checkChallenge(HttpServletRequest, Database)}.
   *
   * @param req The request of the member attempting the challenge
   * @param authenticators The authenticators the member can use
   *
   * @return Whether the challenge was properly created and sent to the member (e.g. if the unique code was properly
   *   sent by email or SMS).
   */
  public static ChallengeRequest challenge(Database db, Member member, HttpServletRequest req, List<Authenticator> authenticators) {
    // The session is prepared before selecting an authenticator, so the member ID is stored even
    // when selection then fails.
    HttpSession session = ensureChallengeSession(req, member);

    String authId = req.getParameter("authenticator");
    Authenticator authenticator = selectAuthenticator(authenticators, authId);
    if (authenticator == null) return ChallengeRequest.error();

    // Save this so we can easily lock this authenticator if needed, see #checkChallenge(...)
    session.setAttribute(MFA.SESSION_AUTHENTICATOR, authenticator.getPublicId());

    ChallengeRequest challengeRequest = createChallenge(db, authenticator, member);
    if (challengeRequest.isSuccessful()) {
      SecurityLog.info(EventType.AUTHENTICATION, "Challenge for authenticator {} sent to {}", authenticator, member.getUsername());

      // The challenge info is stored in the session
      Challenge challenge = challengeRequest.getChallenge();
      // A successful request may carry no challenge. The session attribute then keeps whatever
      // value it already had, or stays absent.
      if (challenge != null) {
        session.setAttribute(MFA.SESSION_CHALLENGE, challenge.getId());
      }

      // Attach anti-CSRF token just before sending challenge
      CSRF.attachAntiCSRFToken(session);

      // At this point, we wait for the user to reply to the challenge or timeout
      return challengeRequest;
    } else {
      SecurityLog.error(EventType.AUTHENTICATION, "Unable to create challenge for authenticator {} to member: {}", authenticator, member.getUsername());
    }

    return ChallengeRequest.error();
  }

  private static @Nullable Authenticator selectAuthenticator(List<Authenticator> authenticators, @Nullable String authenticatorId) {
    // Should not happen but just in case
    if (authenticators.isEmpty()) {
      SecurityLog.error(EventType.AUTHENTICATION, "No authenticators available for challenge");
      return null;
    }

    // Determine which authenticator to use
    Authenticator authenticator;
    // An empty ID is treated the same as no ID, and the most recently used authenticator is
    // chosen.
    if (authenticatorId != null && !authenticatorId.isEmpty()) {
      authenticator = null;
      for (Authenticator a : authenticators) {
        if (authenticatorId.equals(a.getPublicId())) {
          SecurityLog.debug(EventType.AUTHENTICATION, "Selecting authenticator requested by user");
          authenticator = a;
          break;
        }
      }
      // An ID that matches none of the member's authenticators fails the selection rather than
      // falling back to the default.
      if (authenticator == null) {
        // Don't fall back to some default, just fail
        SecurityLog.error(EventType.AUTHENTICATION, "No authenticator found for id");
        return null;
      }
    } else {
      // Pick the authenticator most recently used
      SecurityLog.debug(EventType.AUTHENTICATION, "Selecting authenticator most recently used available for challenge");
      // Picks the authenticator with the latest last-used date. One without a date never replaces
      // one with a date. On equal dates the earlier list entry stays. If none has a date, the
      // first entry is used.
      authenticator = authenticators.get(0);
      for (Authenticator a : authenticators) {
        if (a.getLastUsed() != null) {
          if (authenticator.getLastUsed() == null || authenticator.getLastUsed().before(a.getLastUsed())) {
            authenticator = a;
          }
        }
      }
    }
    return authenticator;
  }

  private static HttpSession ensureChallengeSession(HttpServletRequest req, Member member) {
    // Get or create a session cookie that contains the challenge ID and member ID
    // The HTTP sessions has a max inactivity time of 10 minutes or 600 seconds
    HttpSession session = req.getSession(false);
    if (session != null) {
      Object challengeMemberId = session.getAttribute(MFA.SESSION_CHALLENGE_MEMBERID);
      // A session is reused only when its challenge member ID equals this member's ID. Any other
      // existing session is invalidated, dropping all of its attributes, before a fresh one is
      // created.
      boolean isChallengeSession = challengeMemberId != null && challengeMemberId.equals(member.getId());
      if (isChallengeSession) {
        return session;
      } else {
        session.invalidate();
      }
    }

    // Create a new challenge session
    session = req.getSession(true);

    // Save the remember me option, if supported
    if ("true".equals(req.getParameter("remember"))) {
      session.setAttribute(MFA.SESSION_CHALLENGE_REMEMBER, "true");
    }

    // The user we are challenging
    session.setAttribute(MFA.SESSION_CHALLENGE_MEMBERID, member.getId());
    // 600 seconds is 10 minutes of inactivity. This is set only when a new challenge session is
    // created.
    session.setMaxInactiveInterval(600);
    return session;
  }

  public static boolean hasRememberMe(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    // Only the exact string "true" counts. A missing session means no remember-me.
    return session != null && "true".equals(session.getAttribute(MFA.SESSION_CHALLENGE_REMEMBER));
  }

}
