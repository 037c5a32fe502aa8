/*
 * Collects URI IDs whose publication tree entries must be refreshed or removed, in one shared
 * unbounded blocking queue. Change events feed the queue and a single consumer drains it through
 * nextUpdate. A pending update is dropped as a duplicate only when both its URI ID and its delete
 * flag match.
 */
package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue of URI IDs that need to be updated in the publication tree. A single thread will process the
 * updates to avoid contention.
 */
public class UpdateQueue implements ChangesListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateQueue.class);

  private static final UpdateQueue SINGLETON = new UpdateQueue();

  private final LinkedBlockingQueue<Update> queue = new LinkedBlockingQueue<Update>();

  private UpdateQueue() {
  }

  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  /**
   * Enqueues unless an equal update is still waiting: a second (42, true) sent before the first is
   * taken is only logged, while (42, false) is still queued.
   */
  public void addUpdate(long uriid, boolean delete) {
    try {
      Update u = new Update(uriid, delete);
      if (!this.queue.contains(u))
        this.queue.put(u);
      else
        LOGGER.debug("Update for URI ID {} already in queue", u.uriid);
    } catch (InterruptedException e) {
      // ignore
    }
  }

  public Update nextUpdate() throws InterruptedException {
    return this.queue.take();
  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    // Only deletions of paths ending in .psml enqueue anything, and always as a delete update.
    if (path.endsWith(".psml")) {
      addUpdate(uriid, true);
    }
  }

  /**
   * Update.
   */
  public final static class Update {
    public final long uriid;
    public final boolean delete;

    private Update(long uriid, boolean delete) {
      this.uriid = uriid;
      this.delete = delete;
    }

    @Override
    public boolean equals(Object obj) {
      // The duplicate check in addUpdate relies on this two-field equality, with hashCode kept
      // consistent with it.
      return obj instanceof Update && this.uriid == ((Update)obj).uriid && this.delete == ((Update)obj).delete;
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.uriid, this.delete);
    }
  }
}
