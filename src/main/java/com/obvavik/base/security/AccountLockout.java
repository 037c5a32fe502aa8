package com.obvavik.base.security;

import com.obvavik.base.cache.SafeCacheWrapper;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The code to protect against brute force attacks (by locking the username for later connection).
 *
 */
public final class AccountLockout {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);

  /**
   * Three separate caches, keyed by username, reset email and authenticator ID, so failures on one
   * flow never count toward another.
   */
  private static final SafeCacheWrapper<String, LockoutRecord> CACHE_LOGIN = SafeCacheWrapper.getInstance("account-lockout");
  private static final SafeCacheWrapper<String, LockoutRecord> CACHE_RESET_PWD = SafeCacheWrapper.getInstance("reset-password-lockout");
  private static final SafeCacheWrapper<String, LockoutRecord> CACHE_AUTHENTICATOR = SafeCacheWrapper.getInstance("authenticator-lockout");

  private static int minBadLogins;

  private static int maxBadLogins;

  private static int minAccountLockout;

  private static int maxAccountLockout;

  // Default values

  private static final int DEFAULT_MIN_BAD_LOGINS = 5;

  private static final int DEFAULT_MAX_BAD_LOGINS = 10;

  private static final int DEFAULT_MIN_ACCOUNT_LOCKOUT = 30;

  private static final int DEFAULT_MAX_ACCOUNT_LOCKOUT = 60;

  private static final int ONE_MINUTE_IN_SECONDS = 60;

  private static final Random RANDOM = new SecureRandom();

  static {
    // Settings are read once at class load. A later retrieveSettings call affects only records
    // created after it, since existing records keep their thresholds and time to live.
    retrieveSettings();
  }

  /**
   * Create a new AccountLockout class
   */
  private AccountLockout() {
    // Do nothing
  }

  /**
   * Store the current settings.
   */
  public static void retrieveSettings() {
    minBadLogins = GlobalSettings.getInt("minBadLogins", DEFAULT_MIN_BAD_LOGINS);
    maxBadLogins = GlobalSettings.getInt("maxBadLogins", DEFAULT_MAX_BAD_LOGINS);
    minAccountLockout = GlobalSettings.getInt("minAccountLockout", DEFAULT_MIN_ACCOUNT_LOCKOUT);
    maxAccountLockout = GlobalSettings.getInt("maxAccountLockout", DEFAULT_MAX_ACCOUNT_LOCKOUT);
  }

  /**
   * Unlocks this username
   *
   * @param username the username
   */
  public static void unlockLogin(@Nullable String username) {
    // Null or empty keys are never tracked, so they can never be locked.
    if (username == null || username.isEmpty()) return;
    CACHE_LOGIN.remove(username);
  }

  /**
   * Unlocks this email for resetting the password.
   *
   * @param email the email
   */
  public static void unlockResetPassword(@Nullable String email) {
    if (email == null || email.isEmpty()) return;
    CACHE_RESET_PWD.remove(email);
  }

  /**
   * Unlocks this ID for authenticator.
   *
   * @param authenticator the ID
   */
  public static void unlockAuthenticator(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return;
    CACHE_AUTHENTICATOR.remove(authenticator);
  }

  /**
   * Checks if the login is locked because of too many attempts.
   *
   * @param username the login
   *
   * @return <code>true</code> if the login is locked;
   *         <code>false</code> otherwise.
   */
  public static boolean isLoginLocked(@Nullable String username) {
    if (username == null || username.isEmpty()) return false;
    LockoutRecord lockout = CACHE_LOGIN.get(username);
    if (lockout == null) return false;
    return lockout.isLocked();
  }

  /**
   * Checks if the authenticator is locked because of too many attempts.
   *
   * @param authenticator the authenticator
   *
   * @return <code>true</code> if the login is locked;
   *         <code>false</code> otherwise.
   */
  public static boolean isAuthenticatorLocked(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return false;
    LockoutRecord lockout = CACHE_AUTHENTICATOR.get(authenticator);
    if (lockout == null) return false;
    return lockout.isLocked();
  }

  /**
   * Checks if the reset password is locked because of too many attempts.
   *
   * @param email the login
   *
   * @return <code>true</code> if the login is locked;
   *         <code>false</code> otherwise.
   */
  public static boolean isResetPasswordLocked(@Nullable String email) {
    if (email == null || email.isEmpty()) return false;
    LockoutRecord lockout = CACHE_RESET_PWD.get(email);
    if (lockout == null) return false;
    return lockout.isLocked();
  }

  /**
   * Increase bad login counters for this username
   *
   * @param username the username to bump up
   */
  public static void badLogin(@Nullable String username) {
    if (username == null || username.isEmpty()) return;
    Element elem = CACHE_LOGIN.getElement(username);
    LockoutRecord lockout;
    if (elem == null) {
      lockout = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(username, lockout);
      // The time to live is chosen only when the record is created. Later attempts reuse the
      // element's same value.
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_LOGIN.putElement(elem);
    } else {
      // This cache only ever receives LockoutRecord values put by this class.
      lockout = (LockoutRecord)elem.getObjectValue();
    }
    // The lock length passed in is the element's time to live, so the lock runs that long from the
    // attempt that triggers it.
    lockout.badAttempt(elem.getTimeToLive());

    SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Failed login attempt for username " + username);
    LOGGER.warn("Failed Login Attempt for username {}", username);
    // Checked after badAttempt, so this reports the attempt that reached the threshold.
    if (lockout.isLocked()) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Locked login for username " + username);
      LOGGER.warn("Locked Login for username {}", username);
    }
  }

  /**
   * Increase bad login counters for this email
   *
   * @param email the email to bump up
   */
  public static void badResetPassword(@Nullable String email) {
    // The literal "No Email" is never counted or locked.
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;
    Element elem = CACHE_RESET_PWD.getElement(email);
    LockoutRecord lockout;
    if (elem == null) {
      lockout = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(email, lockout);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_RESET_PWD.putElement(elem);
    } else {
      lockout = (LockoutRecord)elem.getObjectValue();
    }
    lockout.badAttempt(elem.getTimeToLive());

    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
    SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Failed Reset Password Attempt for email");
  }

  /**
   * Increase bad login counters for this (user) email
   *
   * @param authenticator the (user) email to bump up
   */
  public static void badAuthenticator(@Nullable String authenticator) {
    if (authenticator == null || authenticator.isEmpty()) return;
    Element elem = CACHE_AUTHENTICATOR.getElement(authenticator);
    LockoutRecord lockout;
    if (elem == null) {
      // Fixed at five attempts, unlike the other caches, which draw from the configured range.
      lockout = new LockoutRecord(5);
      elem = new Element(authenticator, lockout);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_AUTHENTICATOR.putElement(elem);
    } else {
      lockout = (LockoutRecord) elem.getObjectValue();
    }
    lockout.badAttempt(elem.getTimeToLive());

    LOGGER.warn("Failed authenticator attempt for ID {}", authenticator);
  }

  /**
   * Locks the reset password
   *
   * @param email the email to lock
   */
  public static void lockResetPassword(@Nullable String email) {
    if (email == null || email.isEmpty() || "No Email".equals(email)) return;
    Element elem = CACHE_RESET_PWD.getElement(email);
    LockoutRecord lockout;
    if (elem == null) {
      lockout = new LockoutRecord(generateMaxAllowedAttempts());
      elem = new Element(email, lockout);
      elem.setTimeToLive(generateLockingPeriodSeconds());
      CACHE_RESET_PWD.putElement(elem);
    } else {
      lockout = (LockoutRecord)elem.getObjectValue();
    }
    // Locks even if no failed attempt was recorded before.
    lockout.lock(elem.getTimeToLive());

    SecurityLog.warn(SecurityLog.EventType.PASSWORD_CHANGE, "Failed Reset Password Attempt for email " + email);
    LOGGER.warn("Failed Reset Password Attempt for email {}", email);
  }

  /**
   * Generate one account lockout period in seconds.
   *
   * @return number of seconds to block the account.
   */
  private static int generateLockingPeriodSeconds() {
    // The upper bound is exclusive. With the defaults 30 and 60, nextInt(30) gives 0..29, so the
    // period is 30..59 minutes, which is 1800..3540 seconds. Math.max keeps the nextInt bound
    // positive when the maximum is not above the minimum, and then the period is always the
    // minimum.
    return (minAccountLockout + RANDOM.nextInt(Math.max(maxAccountLockout - minAccountLockout, 1))) * ONE_MINUTE_IN_SECONDS;
  }

  /**
   * @return number of failed login attempts allowed before blocking the account
   */
  private static int generateMaxAllowedAttempts() {
    // The upper bound is exclusive. With the defaults 5 and 10, the threshold is 5..9 attempts. If
    // max is at most min, it is always min.
    return minBadLogins + RANDOM.nextInt(Math.max(maxBadLogins - minBadLogins, 1));
  }

  /**
   * Failed attempts and locking state for a single key.
   */
  private final static class LockoutRecord implements Serializable {

    /** As per interface Serializable */
    private static final long serialVersionUID = 6688303727136721146L;

    /**
     * Number of consecutive failed login attempts.
     */
    private long nbOfAttempts = 0;

    /**
     * Maximum number of failed login attempts allowed before the account acquires the status of 'locked'.
     */
    private final long maxAllowedAttempts;

    /**
     * Epoch time when account locking period will finish, i.e. in moments when this time passed the account can be
     * unlocked.
     *
     * <p>The value of '-1' defines the account as not locked.
     */
    private long endAccountLock = -1;

    /**
     * Creates a new LockoutRecord with the specified max number of attempts
     *
     * @param max Maximum number of failed login attempts allowed
     */
    public LockoutRecord(int max) {
      this.maxAllowedAttempts = max;
    }

    /**
     * Increases the number of bad attempts until the max allowed and set the end of account lock expires
     *
     * @param timeToLiveInSeconds number of seconds for account lock to expires
     */
    public void badAttempt(int timeToLiveInSeconds) {
      this.nbOfAttempts++;
      // Reaching the threshold locks the record. Every further failure while still at or above it
      // moves the lock end forward again.
      if (this.nbOfAttempts >= this.maxAllowedAttempts) {
        // Account locked from now to generated epoch time in the future
        this.endAccountLock = System.currentTimeMillis() + timeToLiveInSeconds * 1000L;
      }
    }

    /**
     * Locks immediately provided seconds
     *
     * @param timeToLiveInSeconds number of seconds for account lock to expires
     */
    public void lock(int timeToLiveInSeconds) {
      // Setting the count to the maximum means the next failed attempt re-locks and extends the
      // period.
      this.nbOfAttempts = this.maxAllowedAttempts;
      this.endAccountLock = System.currentTimeMillis() + timeToLiveInSeconds * 1000L;
    }

    /**
     * Returns <code>true</code> if the locking period of this account was not expired yet.
     *
     * @return <code>true</code> if the account is locked;
     *         <code>false</code> otherwise.
     */
    public boolean isLocked() {
      LOGGER.debug("nbOfAttempts: {}, this.maxAllowedAttempts: {}", this.nbOfAttempts, this.maxAllowedAttempts);
      LOGGER.debug("this.endAccountLock: {}", this.endAccountLock);
      // -1 means no lock has been set since creation or the last reset.
      if (this.endAccountLock == -1) {
        // account never locked
        return false;
      } else if (System.currentTimeMillis() < this.endAccountLock) {
        // account still locked
        return true;
      }

      // locking period over, reset the record
      this.endAccountLock = -1;
      // Checking an expired lock resets the counter to zero, so counting starts over. The reset
      // happens only when isLocked is called.
      this.nbOfAttempts = 0;
      return false;
    }
  }

}
