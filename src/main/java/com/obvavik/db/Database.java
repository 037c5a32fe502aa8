package com.obvavik.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's in-memory object store: one table of rows per entity class, ordered by id.
 */
@NonNullByDefault
public final class Database {

  private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

  /** The one store of the program, also the lock of every change. */
  static final Database STORE = new Database();

  private final Map<Class<?>, TreeMap<Long, Entity<?>>> tables = new HashMap<>();

  private final Map<Class<?>, Long> sequences = new HashMap<>();

  private Database() {
  }

  /**
   * @return the program's store
   * @throws OpenDatabaseException if the store cannot be opened
   */
  public static Database open() throws OpenDatabaseException {
    return STORE;
  }

  /** Releases the handle: a transaction the calling thread left running ends, its changes kept. */
  public void close() {
    if (Transaction.running()) {
      LOGGER.debug("Database closed with a running transaction: changes kept");
      Transaction.end();
    }
  }

  /**
   * @param type an entity class
   * @return a snapshot of the stored rows of exactly that class, in ascending id order
   */
  @SuppressWarnings("unchecked")
  public synchronized <T> List<T> rows(Class<T> type) {
    TreeMap<Long, Entity<?>> table = this.tables.get(type);
    return table == null ? new ArrayList<>() : new ArrayList<>((java.util.Collection<T>) table.values());
  }

  synchronized void store(Entity<?> e) {
    Long before = e.id;
    Date created = e.created;
    Long id = before != null ? before : this.sequences.merge(e.getClass(), 1L, Long::sum);
    TreeMap<Long, Entity<?>> table = this.tables.computeIfAbsent(e.getClass(), k -> new TreeMap<>());
    e.id = id;
    if (created == null) e.created = e.modified = new Date();
    e.stored = true;
    table.put(id, e);
    Transaction.record(() -> {
      table.remove(id);
      e.stored = false;
      e.id = before;
      if (created == null) e.created = e.modified = null;
    });
  }

  synchronized void unstore(Entity<?> e) {
    Long id = e.id;
    TreeMap<Long, Entity<?>> table = this.tables.get(e.getClass());
    if (id == null || table == null) return;
    table.remove(id);
    e.stored = false;
    Transaction.record(() -> {
      table.put(id, e);
      e.stored = true;
    });
  }
}
