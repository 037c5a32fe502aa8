package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * This class is not threadsafe but helps managing codes and access
 * tokens in a single place.
 *
 * @param <T> The type of the managed token
 */
final class MemoryTokenStorage<T extends Token> {

  /**
   * Storage, client-based.
   */
  private final Map<String, T> tokens;

  /**
   * Maximum number of tokens in the pool.
   */
  private final int maxCapacity;

  /**
   * Scheduler used to purge expired tokens periodically.
   */
  private final ScheduledExecutorService scheduler;

  /**
   * The last time it purged expired tokens.
   */
  private OffsetDateTime lastPurged = null;

  /**
   * Create memory storage specifying a maximum capacity and a purge frequency.
   *
   * @param maxCapacity    the maximum number of tokens to store
   * @param purgeFrequency the amount of time between two purges
   * @param purgeUnit      the unit for the amount of time between two purges.
   */
  /* package */ MemoryTokenStorage(int maxCapacity, long purgeFrequency, TimeUnit purgeUnit) {
    this.scheduler = Executors.newScheduledThreadPool(1);
    this.tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    this.maxCapacity = maxCapacity;
    this.scheduler.scheduleAtFixedRate(new Scavenger(this), purgeFrequency * 2, purgeFrequency, purgeUnit);
  }

  /**
   * Store a token.
   *
   * @param token The token to store.
   *
   * @throws OAuthException If the maximum number of tokens has been reached.
   */
  public void store(T token) throws OAuthException {
    if (this.tokens.size() >= this.maxCapacity)
      throw OAuthException.error(OAuthErrorType.temporarily_unavailable, "Unable to store additional tokens");
    this.tokens.put(token.token(), token);
  }

  /**
   * Returns a stored token.
   *
   * @param token the token to return.
   *
   * @return the corresponding token or <code>null</code>.
   */
  public T get(String token) {
    return this.tokens.get(token);
  }

  /**
   * Remove a stored token.
   *
   * @param token the token to remove.
   *
   * @return the removed token or <code>null</code>.
   */
  public T remove(String token) {
    return this.tokens.remove(token);
  }

  /**
   * Removes the first token matching the start and end of the token, the client and the member.
   *
   * @param start    The initial part of the token
   * @param end      The last part of the token
   * @param clientId The client ID the token was associated with
   * @param memberId The member the token was associated with
   *
   * @return the matching token or <code>null</code>
   */
  public @Nullable T remove(String start, String end, String clientId, long memberId) {
    if (start == null || end == null)
      return null;
    synchronized (this.tokens) {
      for (Iterator<Map.Entry<String, T>> it = this.tokens.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, T> entry = it.next();
        T t = entry.getValue();
        if (memberId == t.getMemberId() &&
            clientId.equals(t.getClientId()) &&
            t.token().startsWith(start) &&
            t.token().endsWith(end)) {
          it.remove();
          return t;
        }
      }
      return null;
    }
  }

  /**
   * @return the number of tokens stored.
   */
  public int size() {
    return this.tokens.size();
  }

  /**
   * TODO: That really is not thread safe.
   *
   * @return the entries in the storage.
   */
  public Collection<T> tokens() {
    return this.tokens.values();
  }

  /**
   * Returns a fraction the whole list of tokens.
   *
   * <p />This method is not really suitable as it will lock the storage
   * while looking up the matching tokens. It should be used for listing tokens
   * on the screen especially if the list is likely to be large.
   *
   * @param from the lowest index (inclusive)
   * @param to   the highest index (exclusive)
   *
   * @return the list of access tokens in the requested range
   */
  public List<T> tokens(int from, int to) {
    synchronized (this.tokens) {
      return this.tokens.values().stream().skip(from).limit((long) to - from).collect(Collectors.toList());
    }
  }

  /**
   * Removes all tokens issued for the specified client.
   *
   * @param clientId The client identifier
   *
   * @return the number of tokens remove
   */
  public int removeForClient(String clientId) {
    final int[] count = new int[] {0};
    synchronized (this.tokens) {
      this.tokens.values().removeIf(t -> {
        boolean match = clientId.equals(t.getClientId());
        if (match) count[0]++;
        return match;
      });
    }
    return count[0];
  }

  /**
   * Removes all tokens for the specified member.
   *
   * @param memberId The member identifier
   *
   * @return the number of tokens removed
   */
  public int removeForMember(long memberId) {
    final int[] count = new int[] {0};
    synchronized (this.tokens) {
      this.tokens.values().removeIf(t -> {
        boolean match = memberId == t.getMemberId();
        if (match) count[0]++;
        return match;
      });
    }
    return count[0];
  }

  /**
   * Returns the maximum capacity for this storage.
   *
   * @return the maximum capacity.
   */
  public int getMaxCapacity() {
    return this.maxCapacity;
  }

  /**
   * Revoke all expired tokens and returns the number of tokens purged.
   *
   * @return the number of tokens purged.
   */
  public int purge() {
    final int[] count = new int[] {0};
    OffsetDateTime now = OffsetDateTime.now();
    synchronized (this.tokens) {
      this.tokens.values().removeIf(t -> {
        boolean match = t.hasExpiredAt(now);
        if (match) count[0]++;
        return match;
      });
    }
    this.lastPurged = now;
    return count[0];
  }

  /**
   * Returns the last time we purged expired tokens.
   *
   * @return The last time the cache purged expired tokens.
   */
  public @Nullable OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  /**
   * Remove all tokens from the storage.
   *
   * @return the number of tokens removed.
   */
  public int removeAll() {
    int s = this.tokens.size();
    this.tokens.clear();
    return s;
  }

  /**
   * Destroy this manager.
   */
  public void destroy() {
    this.scheduler.shutdown();
  }

  /* ---------------------------------------------------------------------------------------- */

  /**
   * Periodically scan the storage and remove expired tokens.
   */
  private class Scavenger implements Runnable {

    /**
     * The token storage to purge regularly.
     */
    private final MemoryTokenStorage<T> manager;

    /**
     * Construct a new task to maintain the specified storage.
     *
     * <p />It is the responsibility of the containing class to schedule the task.
     *
     * @param manager The storage to maintain.
     */
    /* package*/ Scavenger(MemoryTokenStorage<T> manager) {
      this.manager = manager;
    }

    @Override
    public void run() {
      try {
        this.manager.purge();
      } catch (RuntimeException ex) {
        LoggerFactory.getLogger(getClass()).error("Unable to purge expired tokens", ex);
      }
    }

  }

}
