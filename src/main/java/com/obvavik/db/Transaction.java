package com.obvavik.db;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The transaction of the calling thread on the database.
 *
 * <p>Changes apply to the store at once; while a transaction runs, each is recorded with its undo,
 * so that {@link #abort()} reverts everything changed since {@link #begin()}.
 */
@NonNullByDefault
public final class Transaction {

  private static final ThreadLocal<@Nullable Deque<Runnable>> UNDO = new ThreadLocal<>();

  private final Database db;

  /**
   * Wraps the current transaction of the calling thread.
   *
   * @param db the database
   */
  public Transaction(Database db) {
    this.db = db;
  }

  /** Starts a transaction, unless one is already running in this thread. */
  public void begin() {
    if (UNDO.get() == null) UNDO.set(new ArrayDeque<>());
  }

  /**
   * Keeps the changes made so far and ends the transaction.
   *
   * @throws CommitTransactionException if the changes cannot be committed
   */
  public void commit() throws CommitTransactionException {
    commit(false);
  }

  /**
   * Keeps the changes made so far.
   *
   * @param restart whether to start a new transaction at once
   * @throws CommitTransactionException if the changes cannot be committed
   */
  public void commit(boolean restart) throws CommitTransactionException {
    if (restart) UNDO.set(new ArrayDeque<>());
    else end();
  }

  /**
   * Keeps the changes made so far and starts a new transaction.
   *
   * @throws CommitTransactionException if the changes cannot be committed
   * @throws StartTransactionException if the new transaction cannot start
   */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    commit(true);
  }

  /** Undoes every change made in this thread since the transaction started, and ends it. */
  public void abort() {
    Deque<Runnable> undo = UNDO.get();
    UNDO.remove();
    if (undo == null) return;
    synchronized (this.db) {
      while (!undo.isEmpty()) undo.pop().run();
    }
  }

  static boolean running() {
    return UNDO.get() != null;
  }

  static void end() {
    UNDO.remove();
  }

  static void record(Runnable undo) {
    Deque<Runnable> log = UNDO.get();
    if (log != null) log.push(undo);
  }
}
