package com.obvavik.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base of the stored entities: the id, the values and the links of one row.
 *
 * <p>One row is one Java instance, so entities compare by identity. Every change is recorded in the
 * transaction of the calling thread, so that {@link Transaction#abort()} can undo it.
 *
 * @param <T> the entity class
 */
@NonNullByDefault
public abstract class Entity<T extends Entity<T>> {

  @Nullable Long id;

  @Nullable Date created;

  @Nullable Date modified;

  boolean stored;

  private final Map<String, @Nullable Object> values = new HashMap<>();

  private final Map<Link, Object> links = new HashMap<>();

  /** @return the id given on insert, or null before. */
  public final @Nullable Long getId() {
    return this.id;
  }

  /**
   * Stores this row under the next id, with every unstored row it links to.
   *
   * @param db the database
   * @return this stored instance
   * @throws DatabaseException if the row cannot be stored
   */
  @SuppressWarnings("unchecked")
  public T insert(Database db) throws DatabaseException {
    store();
    return (T) this;
  }

  /**
   * Removes this row from the store and from every relation it is in.
   *
   * @param db the database
   * @throws DatabaseException if the row cannot be removed
   */
  public void delete(Database db) throws DatabaseException {
    discard(this);
  }

  /** @return the class name and id, for logs. */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "#" + this.id;
  }

  /**
   * Deletes the given row without a checked exception.
   *
   * @param e the row
   */
  protected static void discard(Entity<?> e) {
    synchronized (Database.STORE) {
      if (e.stored) Database.STORE.unstore(e);
      for (Map.Entry<Link, Object> link : new ArrayList<>(e.links.entrySet())) {
        for (Entity<?> t : new ArrayList<>(targets(link.getValue()))) e.unlink(link.getKey(), t);
      }
    }
  }

  /** @return when the row was inserted. */
  protected final @Nullable Date created() {
    return this.created;
  }

  /** @return when a value of the stored row last changed. */
  protected final @Nullable Date modified() {
    return this.modified;
  }

  /**
   * @param key the name of the value
   * @return the value, or null
   */
  @SuppressWarnings("unchecked")
  protected final <V> @Nullable V get(String key) {
    synchronized (Database.STORE) {
      return (V) this.values.get(key);
    }
  }

  /**
   * Sets a value by its field name, as the server's own forms do for the rows this library only reads
   * (members, authenticators, clients, webhooks).
   *
   * @param key the name of the value, as its getter names it
   * @param value the new value
   * @return this row
   */
  @SuppressWarnings("unchecked")
  public final T set(String key, @Nullable Object value) {
    put(key, value);
    return (T) this;
  }

  /**
   * @param key the name of the value
   * @param value the new value
   */
  protected final void put(String key, @Nullable Object value) {
    synchronized (Database.STORE) {
      Object old = this.values.put(key, value);
      Date mod = this.modified;
      if (this.stored) this.modified = new Date();
      Transaction.record(() -> {
        this.values.put(key, old);
        this.modified = mod;
      });
    }
  }

  /**
   * @param link a reference end
   * @return the linked row, or null
   */
  @SuppressWarnings("unchecked")
  protected final <E> @Nullable E ref(Link link) {
    synchronized (Database.STORE) {
      return (E) this.links.get(link);
    }
  }

  /**
   * @param link a list end
   * @return a snapshot of the linked rows
   */
  @SuppressWarnings("unchecked")
  protected final <E> List<E> list(Link link) {
    synchronized (Database.STORE) {
      return new ArrayList<>((List<E>) targets(this.links.get(link)));
    }
  }

  /**
   * @param link a list end
   * @param filter the rows to keep
   * @return a snapshot of the linked rows that match
   */
  protected final <E> List<E> list(Link link, Predicate<? super E> filter) {
    return this.<E>list(link).stream().filter(filter).collect(Collectors.toList());
  }

  /**
   * Links a row through a reference end, unlinking the row linked before.
   *
   * @param link a reference end
   * @param e the row, or null to unlink
   */
  protected final void setRef(Link link, @Nullable Entity<?> e) {
    synchronized (Database.STORE) {
      Entity<?> old = ref(link);
      if (old == e) return;
      if (old != null) unlink(link, old);
      if (e != null) link(link, e);
    }
  }

  /**
   * Adds a row to a list end and this row to its inverse.
   *
   * @param link a list end
   * @param e the row
   * @return true if it was not linked yet
   */
  protected final boolean add(Link link, Entity<?> e) {
    synchronized (Database.STORE) {
      if (targets(this.links.get(link)).contains(e)) return false;
      link(link, e);
      return true;
    }
  }

  /**
   * Removes a row from a list end and this row from its inverse.
   *
   * @param link a list end
   * @param e the row
   * @return true if it was linked
   */
  protected final boolean remove(Link link, Entity<?> e) {
    synchronized (Database.STORE) {
      if (!targets(this.links.get(link)).contains(e)) return false;
      unlink(link, e);
      return true;
    }
  }

  private void link(Link link, Entity<?> e) {
    if (!link.inverse.many) {
      Entity<?> owner = e.ref(link.inverse);
      if (owner != null) owner.unlink(link, e);
    }
    attach(link, e);
    e.attach(link.inverse, this);
    if (this.stored && !link.hidden && !e.stored) e.store();
    if (e.stored && !link.inverse.hidden && !this.stored) store();
  }

  private void unlink(Link link, Entity<?> e) {
    detach(link, e);
    e.detach(link.inverse, this);
  }

  @SuppressWarnings("unchecked")
  private void attach(Link link, Entity<?> e) {
    if (link.many) {
      List<Entity<?>> list = (List<Entity<?>>) this.links.computeIfAbsent(link, k -> new ArrayList<>());
      list.add(e);
      Transaction.record(() -> list.remove(e));
    } else {
      Object old = this.links.put(link, e);
      Transaction.record(() -> restore(link, old));
    }
  }

  private void detach(Link link, Entity<?> e) {
    Object value = this.links.get(link);
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      int i = list.indexOf(e);
      if (i < 0) return;
      list.remove(i);
      @SuppressWarnings("unchecked") List<Object> back = (List<Object>) list;
      Transaction.record(() -> back.add(i, e));
    } else if (value == e) {
      this.links.remove(link);
      Transaction.record(() -> this.links.put(link, e));
    }
  }

  private void restore(Link link, @Nullable Object old) {
    if (old == null) this.links.remove(link);
    else this.links.put(link, old);
  }

  private void store() {
    synchronized (Database.STORE) {
      Deque<Entity<?>> todo = new ArrayDeque<>();
      todo.push(this);
      while (!todo.isEmpty()) {
        Entity<?> e = todo.pop();
        if (e.stored) continue;
        Database.STORE.store(e);
        for (Map.Entry<Link, Object> link : e.links.entrySet()) {
          if (!link.getKey().hidden) todo.addAll(targets(link.getValue()));
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Entity<?>> targets(@Nullable Object value) {
    if (value == null) return Collections.emptyList();
    return value instanceof List ? (List<Entity<?>>) value : Collections.singletonList((Entity<?>) value);
  }
}
