package com.obvavik.base.mfa.core;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.db.model.Authenticator;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Manages the creation and verification of challenges.
 */
public final class ChallengeManager {

  /**
   * The singleton instance.
   */
  private static final ChallengeManager SINGLETON = new ChallengeManager();

  /**
   * Maximum number of entries we are caching.
   */
  private static final int MAX_CAPACITY = 10000;

  /**
   * Happens every 5 minutes.
   */
  private static final long PURGE_FREQUENCY_MINUTES = 5;

  /**
   * Identifier characters (all lowercase, no special characters).
   */
  private static final char[] ID_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

  /**
   * Maximum number of challenges that can be requested per authenticator.
   */
  private static final int MAX_CHALLENGES_PER_AUTHENTICATOR = 5;

  /**
   * The registered challenges.
   *
   * <p>Challenge identifiers are mapped to the challenge since the identifier
   * is passed to the client to respond to the challenge.
   */
  private final Map<String, Challenge> challenges;

  /**
   * Used to purge the cache regularly.
   */
  private final ScheduledExecutorService scheduler;

  /**
   * There is only one instance of the challenge manager.
   */
  private ChallengeManager() {
    this.scheduler = Executors.newScheduledThreadPool(1);
    this.challenges = Collections.synchronizedMap(new LinkedHashMap<>());
    this.scheduler.scheduleAtFixedRate(new ChallengeManager.Scavenger(this), 10, PURGE_FREQUENCY_MINUTES, TimeUnit.MINUTES);
  }

  /**
   * @return the singleton instance.
   */
  public static ChallengeManager singleton() {
    return SINGLETON;
  }

  /**
   * Creates a new challenge that can be later verified by the user.
   *
   * @param authenticator The authenticator this challenge applies to.
   * @param ttlMinutes    How long the challenge should remain valid, in minutes.
   * @param data          Data associated with the challenge.
   *
   * @return The new challenge for the authenticator.
   *
   * @throws MaxCapacityException If the max capacity has been reached
   *
   * @see #purge()
   */
  public Challenge newChallenge(final Authenticator authenticator, final int ttlMinutes, final ChallengeData data)
      throws MaxCapacityException {
    // Check cache size
    if (this.challenges.size() >= MAX_CAPACITY)
      throw new MaxCapacityException("Unable to store additional verification codes");

    final Challenge.Purpose purpose = authenticator.isVerified() ?
      Challenge.Purpose.AUTHENTICATION : Challenge.Purpose.REGISTRATION;

    final Challenge challenge = new Challenge(newChallengeId(), purpose, authenticator.getPublicId(), ttlMinutes, data);
    this.challenges.put(challenge.getId(), challenge);
    return challenge;
  }

  /**
   * Generates an identifier for the challenge.
   *
   * @return A new challenge id.
   */
  private String newChallengeId() {
    String challengeId = generateRandomId();
    while (this.challenges.get(challengeId) != null) {
      challengeId = generateRandomId();
    }
    return challengeId;
  }

  /**
   * Generate a random ID using the character set defined in {@link #ID_CHARACTERS}.
   *
   * @return A random string.
   */
  private String generateRandomId() {
    return Passwords.random(16, ID_CHARACTERS);
  }

  /**
   * @param id The challenge id
   *
   * @return The {@link Challenge challenge} with the specified {@code id}, or {@code null} if
   * none exists.
   */
  public @Nullable Challenge get(String id) {
    final Challenge challenge = this.challenges.get(id);
    if (challenge == null)
      return null;

    if (challenge.hasExpired()) {
      this.challenges.remove(id);
      return null;
    }

    return challenge;
  }

  /**
   * Invalidate (or delete) a challenge.
   *
   * @param id the challenge id
   */
  public void invalidate(String id) {
    this.challenges.remove(id);
  }

  /**
   * @return Current number of entries
   */
  public int size() {
    return this.challenges.size();
  }

  /**
   * @return The outstanding challenge instances.
   */
  public Collection<Challenge> getChallenges() {
    return Collections.unmodifiableCollection(this.challenges.values());
  }

  /**
   * <p>The following rules are applied to determine whether an authenticator has
   * reached its issue limit:
   * <ul>
   *   <li>More than {@value #MAX_CHALLENGES_PER_AUTHENTICATOR} outstanding challenges have been generated
   *   for the authenticator and not expired.</li>
   *   <li>A challenge has been generated for an authenticator in the last minute that
   *   has not expired.</li>
   * </ul>
   *
   * @return {@code true} if the number of outstanding challenges is greater than
   * {@value #MAX_CHALLENGES_PER_AUTHENTICATOR} or any was issued within the last minute; {@code false} otherwise.
   *
   * @param authenticator The authenticator
   */
  public boolean hasReachedRateLimit(final Authenticator authenticator) {
    final List<Challenge> list = listChallengesForAuthenticator(authenticator.getPublicId());
    if (list.size() > MAX_CHALLENGES_PER_AUTHENTICATOR)
      return true;

    final Instant oneMinuteAgo = Instant.now().minusSeconds(60);
    return list.stream().anyMatch(c -> c.issuedAfter(oneMinuteAgo));
  }

  /**
   * List all the challenges for a given authenticator.
   *
   * @param authenticator The authenticator (public ID)
   *
   * @return The list of non-expired challenges for the authenticator.
   */
  public List<Challenge> listChallengesForAuthenticator(final String authenticator) {
    synchronized (this.challenges) {
      return this.challenges.values()
                            .stream()
                            .filter(c -> c.getAuthenticator().equals(authenticator) && !c.hasExpired())
                            .collect(Collectors.toList());
    }
  }

  /**
   * Returns the current (non-expired) challenge for the specified authenticator, if one exists (generated
   * within the last minute).
   *
   * @param authenticator The authenticator public ID.
   *
   * @return The current challenge for the specified authenticator if one; {@code null} otherwise..
   */
  public @Nullable Challenge getCurrentForAuthenticator(final String authenticator) {
    final Instant oneMinuteAgo = Instant.now().minusSeconds(60);
    synchronized (this.challenges) {
      return this.challenges.values()
                            .stream()
                            .filter(c -> c.getAuthenticator().equals(authenticator) &&
                                         c.issuedAfter(oneMinuteAgo) && !c.hasExpired())
                            .findFirst()
                            .orElse(null);
    }
  }

  /**
   * Remove all challenges for the specified authenticator.
   *
   * @param authenticator The authenticator public id.
   */
  public void removeForAuthenticator(final String authenticator) {
    synchronized (this.challenges) {
      this.challenges.entrySet().removeIf(e -> e.getValue().getAuthenticator().equals(authenticator));
    }
  }

  /**
   * Purge the expired entries.
   */
  public void purge() {
    final Instant now = Instant.now();
    synchronized (this.challenges) {
      this.challenges.entrySet().removeIf(e -> e.getValue().hasExpiredAt(now));
    }
  }

  /**
   * Clears the cache.
   *
   * @return the number of entries that were deleted.
   */
  public int clear() {
    int count = this.challenges.size();
    this.challenges.clear();
    return count;
  }

  /**
   * Shuts down the scheduler used to purge the cache.
   */
  public void destroy() {
    this.scheduler.shutdown();
  }

  /**
   * Used to regularly purge the challenge cache.
   */
  private static class Scavenger implements Runnable {

    /**
     * The manager to run against.
     */
    private final ChallengeManager manager;

    /**
     * @param manager The challenge manager to schedule.
     */
    Scavenger(ChallengeManager manager) {
      this.manager = manager;
    }

    @Override
    public void run() {
      this.manager.purge();
    }

  }

}
