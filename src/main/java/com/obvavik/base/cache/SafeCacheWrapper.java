package com.obvavik.base.cache;

import java.io.InvalidClassException;
import java.io.Serializable;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a cache in such a way that serialization issues do not cause the cache to
 * raise exceptions.
 *
 * @param <K> The key stored in the cache
 * @param <V> The value stored in the cache
 */
public final class SafeCacheWrapper<K extends Serializable, V extends Serializable> {

  /**
   * As usual.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SafeCacheWrapper.class);

  /**
   * The cache being wrapped
   */
  private final Cache cache;

  /**
   * Creates a safe cache with the supplied one.
   *
   * @param cache The cache to be wrapped
   */
  public SafeCacheWrapper(Cache cache) {
    this.cache = cache;
  }

  /**
   *
   * @param name Name of the cache to retrieve
   *
   * @return a safe wrapper over the named cache in the default Cache Manager.
   */
  public static <K extends Serializable, V extends Serializable> SafeCacheWrapper<K, V> getInstance(String name) {
    return new SafeCacheWrapper<>(CacheManager.getInstance().getCache(name));
  }

  /**
   * @return the wrapped cache
   */
  public Cache getCache() {
    return this.cache;
  }

  /**
   * @see net.sf.ehcache.Cache#acquireWriteLockOnKey(Object)
   *
   * @param key key to acquire a write lock for
   */
  public void acquireWriteLockOnKey(K key) {
    this.cache.acquireWriteLockOnKey(key);
  }

  /**
   * @see net.sf.ehcache.Cache#releaseWriteLockOnKey(Object)
   *
   * @param key key to release the write lock for
   */
  public void releaseWriteLockOnKey(K key) {
    this.cache.releaseWriteLockOnKey(key);
  }

  /**
   * @see net.sf.ehcache.Cache#get(Object)
   *
   * @param key the key whose associated value is to be returned
   *
   * @return The value associated with the key
   *
   * @throws IllegalStateException if the cache is not {@link net.sf.ehcache.Status#STATUS_ALIVE}
   * @throws CacheException        if something goes wrong that can't be explained just
   *                               by wrong usage of the API
   */
  public @Nullable V get(K key) throws IllegalStateException, CacheException {
    Element element = this.getElement(key);
    if (element != null)
      return (V) element.getObjectValue();
    return null;
  }

  /**
   * @see net.sf.ehcache.Cache#put(Element)
   *
   * @param key the key with which the specified value is to be associated
   * @param value value to be associated with the specified key
   *
   * @throws IllegalArgumentException if the Element is null or has a null key
   * @throws IllegalStateException    in CacheManager initialization, not in
   *                                  {@link net.sf.ehcache.Status#STATUS_ALIVE}, when there
   *                                  was an Exception during calculateInMemorySize() inside the put method, when there
   *                                  was an Exception calculating the key hash code, when the Element key doesn't evaluate
   *                                  to equal the object parameter, when there was an Exception locking key
   * @throws CacheException           e,g when maxElementsInMemory does not equal zero and overflowToDisk does not
   *                                  equal true or when there was an IllegalArgumentException thrown when
   *                                  trying to write to the disk store
   */
  public void put(K key, V value) throws IllegalArgumentException, IllegalStateException, CacheException {
    this.putElement(new Element(key, value));
  }

  /**
   * @see net.sf.ehcache.Cache#put(Element)
   *
   * @param element the element to add to the cache
   *
   * @throws IllegalArgumentException if the Element is null or has a null key
   * @throws IllegalStateException    in CacheManager initialization, not in
   * {@link net.sf.ehcache.Status#STATUS_ALIVE}, when there
   *                                  was an Exception during calculateInMemorySize() inside the put method, when there
   *                                  was an Exception calculating the key hash code, when the Element key doesn't evaluate
   *                                  to equal the object parameter, when there was an Exception locking key
   * @throws CacheException e.g when maxElementsInMemory does not equal zero and overflowToDisk does not
   *                                  equal true or when there was an IllegalArgumentException thrown when
   *                                  trying to write to the disk store
   */
  public void putElement(Element element) throws IllegalArgumentException, IllegalStateException, CacheException {
    try {
      this.cache.put(element);
    } catch (CacheException ex) {
      if (ex.getCause() instanceof InvalidClassException) {
        this.removeAll(ex.getCause());
        this.cache.put(element);
        return;
      }
      throw ex;
    }
  }

  /**
   * @see net.sf.ehcache.Cache#get(Object)
   *
   * @param key the key whose associated element item is to be returned
   *
   * @return The value associated with the key
   *
   * @throws IllegalStateException if the cache is not {@link net.sf.ehcache.Status#STATUS_ALIVE}
   * @throws CacheException        if something goes wrong that can't be explained just
   *                               by wrong usage of the API
   */
  public @Nullable Element getElement(K key) throws IllegalStateException, CacheException {
    try {
      return this.cache.get(key);
    } catch (CacheException ex) {
      if (ex.getCause() instanceof InvalidClassException) {
        this.removeAll(ex.getCause());
        return null;
      }
      throw ex;
    }
  }

  /**
   * @see net.sf.ehcache.Cache#remove(Object)
   *
   * @param key the key whose associated value is to be removed
   *
   * @return <code>true</code> if the element was removed; <code>false</code> otherwise
   *
   * @throws IllegalStateException if the cache is not {@link net.sf.ehcache.Status#STATUS_ALIVE}
   */
  public boolean remove(K key) throws IllegalStateException {
    try {
      return this.cache.remove(key);
    } catch (CacheException ex) {
      if (ex.getCause() instanceof InvalidClassException) {
        this.removeAll(ex.getCause());
        return true;
      }
      throw ex;
    }
  }

  /**
   * Remove all data from the cache.
   */
  public void removeAll() {
    this.cache.removeAll();
  }

  private void removeAll(Throwable ex) {
    LOGGER.warn("Cache '{}' cleared due to deserialization error: {}", this.cache.getName(), ex.getMessage());
    this.cache.removeAll();
  }
}
