/*
 * Hands out a per-member etag from a shared named cache. The first request for a member stores
 * System.nanoTime() and returns it, and later requests return that same value. After remove or
 * removeAll drops it, the next request creates a new value.
 */
package com.obvavik.base.rule;

import com.obvavik.base.cache.SafeCacheWrapper;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MembershipCache {

  private static final Logger LOGGER = LoggerFactory.getLogger(MembershipCache.class);

  private static final String CACHE_NAME = "membership-etags";

  private final SafeCacheWrapper<String, Long> etagsCache = SafeCacheWrapper.getInstance(CACHE_NAME);

  public Long getETag(Long memberId) {
    Objects.requireNonNull(memberId, "Member id cannot be null");
    // Keys are the id's decimal string, and remove converts the id the same way so both reach the
    // same entry.
    String key = memberId.toString();
    Long etag = this.etagsCache.get(key);
    if (etag == null) {
      LOGGER.debug("Creating membership etag: {}", key);
      etag = System.nanoTime();
      this.etagsCache.put(key, etag);
    } else {
      LOGGER.debug("Reading membership etag from cache: {}", key);
    }
    return etag;
  }

  public void remove(Long memberId) {
    LOGGER.debug("Removing membership etag from cache: {}", memberId);
    this.etagsCache.remove(memberId.toString());
  }

  public void removeAll() {
    LOGGER.debug("Removing all membership etags from cache");
    this.etagsCache.removeAll();
  }

}
