package com.obvavik.base.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SafeCacheWrapperTest {

  /** A value read back by copy, which fails as the problem says. */
  static final class Value implements Serializable {
    private static final long serialVersionUID = 1L;

    final String problem;

    Value(String problem) {
      this.problem = problem;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // "stale": written by a version of the class that changed since
      if ("stale".equals(this.problem)) throw new InvalidClassException(Value.class.getName(), "incompatible");
      if ("corrupt".equals(this.problem)) throw new StreamCorruptedException();
    }
  }

  @AfterAll
  static void remove() {
    CacheManager.getInstance().removeCache("safe-cache-p");
  }

  @Test
  void survivesStaleEntries() {
    CacheManager.getInstance()
        .addCache(new Cache(new CacheConfiguration("safe-cache-p", 10).copyOnRead(true).copyOnWrite(true)));
    SafeCacheWrapper<String, Value> cache = SafeCacheWrapper.getInstance("safe-cache-p");
    cache.put("fresh", new Value("none"));
    assertEquals("none", cache.get("fresh").problem);
    cache.put("old", new Value("stale"));
    // The stale entry clears the cache instead of failing
    assertNull(cache.get("old"));
    assertNull(cache.get("fresh"));
    cache.put("old", new Value("stale"));
    assertTrue(cache.remove("old"));
    assertFalse(cache.remove("old"));
    // Other failures are not hidden
    cache.put("bad", new Value("corrupt"));
    assertThrows(CacheException.class, () -> cache.get("bad"));
  }
}
