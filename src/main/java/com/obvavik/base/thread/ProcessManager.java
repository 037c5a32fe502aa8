package com.obvavik.base.thread;

import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ProcessManager starts, tracks, outputs and cleans up the process threads of the application.
 *
 */
public final class ProcessManager {

  /**
   * To log.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /**
   * A variable to hold a single instance of the process manager.
   */
  private volatile static @Nullable ProcessManager singleton = null;

  /**
   * The logger for processes.
   */
  private final ProcessLogger processLogger;

  /**
   * Allows handlers to have different threading characteristics, if necessary.
   */
  private static final int THREAD_PRIORITY = Math.round(4.0F);

  /**
   * A map containing all the threads currently on the system, with the ID as a key.
   */
  private final Map<String, ProcessThread> threadsList = new ConcurrentHashMap<>();

  /**
   * A map containing all the threads currently on the system, by user/group panel.
   */
  private final Map<Long, Collection<String>> threadsPerGroup = new ConcurrentHashMap<>();

  /**
   * The thread pool for processes, etc. This pool allows unbounded execution but drops
   * idle threads.
   */
  private final ExecutorService threadPool;

  /**
   * Increment thread counter to generate unique IDs.
   */
  private AtomicInteger threadCounter = new AtomicInteger(0);

  /**
   * Constructor for the process manager.
   *
   */
  private ProcessManager() {
    threadPool = Executors.newCachedThreadPool((runnable) -> {
      Thread t = new Thread(runnable, "ps-process-p" + THREAD_PRIORITY);
      t.setPriority(THREAD_PRIORITY);
      return t;
    });
    try {
      this.processLogger = new ProcessLogger();

    } catch (IOException ex) {
      throw new IllegalArgumentException("Failed to create PSThread Logger: " + ex.getMessage());
    }
    this.cleanupThread = new CleanUpThread();
    this.threadPool.execute(this.cleanupThread);
  }

  /**
   * This retrieves a reference to the process manager singleton (creating it if necessary)
   * @return the process manager singleton
   */
  public static ProcessManager getInstance() {
    if (singleton == null) {
      singleton = new ProcessManager();
    }
    return singleton;
  }

  /**
   * Get the logger.
   * @return the logger for processes
   */
  public ProcessLogger getLogger() {
    return this.processLogger;
  }

  /**
   * Start a processing thread asynchronously.
   * @param thread the processing thread
   */
  public void start(final ProcessThread thread) {
    // generate an id from the time and count, etc.
    prepareForStart(thread, false);
    execute(thread, true);
  }

  /**
   * Prepare a ProcessThread for execution
   *
   * <p>Assigns an ID to the thread (MD5 of the time and a count) and registers it
   * so that it can be executed later.</p>
   *
   * @param thread the processing thread
   * @param logStartEvent if the start event needs to be logged
   */
  public void prepareForStart(final ProcessThread thread, final boolean logStartEvent) {

    String id = MD5.hash(System.currentTimeMillis() + "-" + this.threadCounter.getAndIncrement());
    thread.setIDAndLogger(id, this.processLogger);

    this.threadsList.put(thread.getThreadID(), thread);

    Collection<String> forGroup = this.threadsPerGroup.get(thread.getGroupID());
    if (forGroup == null) {
      forGroup = new ConcurrentLinkedQueue<>();
      this.threadsPerGroup.put(thread.getGroupID(), forGroup);
    }
    if (!forGroup.contains(thread.getThreadID())) {
      forGroup.add(thread.getThreadID());
    }

    if (logStartEvent) {
      processLogger.startThread(thread);
    }
  }

  /**
   * Execute a prepared process thread (otherwise known as getting it's parameters etc).
   * @param thread The thread to execute.
   * @param logStartEvent if the start event needs to be logged
   */
  public void execute(final ProcessThread thread, final boolean logStartEvent) {

    this.threadsList.put(thread.getThreadID(), thread);

    Collection<String> forGroup = this.threadsPerGroup.get(thread.getGroupID());
    if (forGroup == null) {
      forGroup = new ConcurrentLinkedQueue<>();
      this.threadsPerGroup.put(thread.getGroupID(), forGroup);
    }
    if (!forGroup.contains(thread.getThreadID())) {
      forGroup.add(thread.getThreadID());
    }

    if (logStartEvent) {
      processLogger.startThread(thread);
    }

    this.threadPool.execute(thread);
  }

  /**
   * Removes the thread from the lists if it is finished.
   * @param threadId the thread ID
   */
  public void clearIfFinished(final String threadId) {
    ProcessThread thread = this.threadsList.get(threadId);
    if (thread != null && thread.isFinished()) {
      Collection<String> ids = this.threadsPerGroup.get(thread.getGroupID());
      ids.remove(thread.getThreadID());
      this.threadsList.remove(thread.getThreadID());
    }
  }

  /**
   * Cancels a thread if present (it doesn't necessarily stop it though).
   * @param id The thread ID
   */
  public void cancel(final String id) {
    ProcessThread t = this.threadsList.get(id);
    if (t != null) {
      t.cancel();
    }
  }

// output methods
//-----------------------------------------------------------------------------

  /**
   * Outputs all thread information currently on the system.
   * @param xml the XMLWriter
   */
  public void outputAllThreads(final XMLWriter xml) throws IOException {
    xml.openElement("threads");
    for (ProcessThread t : this.threadsList.values()) {
      if (t != null) {
        t.toXML(xml);
      }
    }
    xml.closeElement();
  }

  /**
   * Outputs the thread information for a group, or all threads if no group is specified.
   * @param xml the XMLWriter
   * @param groupId the groupId
   */
  public void outputThreadsForGroup(final @Nullable Long groupId, final XMLWriter xml) throws IOException {
    if (groupId == null) {
      outputAllThreads(xml);
      return;
    }

    xml.openElement("threads");
    Collection<String> ids = this.threadsPerGroup.get(groupId);
    if (ids != null) {
      for (String id : ids) {
        if (this.threadsList.containsKey(id)) {
          this.threadsList.get(id).toXML(xml);
        }
      }
    }
    xml.closeElement();
  }

  /**
   * Outputs an individual thread information
   * @param id the thread ID
   * @param xml the output writer to print to
   */
  public void outputSingleThread(final String id, final XMLWriter xml) throws IOException {
    ProcessThread t = this.threadsList.get(id);
    if (t != null) {
      t.toXML(xml);
    }
  }

  /**
   * Returns the unmodifiable set of the thread IDs.
   * @return the thread IDs
   */
  public Set<String> getThreadIDs() {
    return Collections.unmodifiableSet(this.threadsList.keySet());
  }

  /**
   * Return the specific thread if available
   * @param id the thread ID
   * @return the thread
   */
  public ProcessThread getThread(final String id) {
    return this.threadsList.get(id);
  }

// shutdown methods
//-----------------------------------------------------------------------------

  /**
   * Shuts down the pool and cancels the remaining threads.
   */
  public void shutdown() {
    this.threadPool.shutdown();

    this.cleanupThread.stop();

    if (!this.threadsList.isEmpty()) {
      try {
        threadPool.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        LOGGER.warn("Shutdown interrupted before cancelling all threads", ex);
      }

      for (ProcessThread thread : this.threadsList.values()) {
        thread.cancel();
      }

      try {
        threadPool.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        LOGGER.warn("Shutdown interrupted after cancelling all threads", ex);
      }
    }

  }

// clean up methods
//-----------------------------------------------------------------------------

  /**
   * Used to clean up the list of PS threads stored for polling (threadsList) when finished threads have
   * not sent any information for the timeout period.
   *
   *
   */
  public final class CleanUpThread implements Runnable {

    /**
     * The interval between runs in milliseconds.
     */
    private static final long DELAY = 5000;

    /**
     * How many milliseconds without activity to register the thread for removal.
     */
    private static final long TIMEOUT = 61000;

    /**
     * Flag to tell this thread to stop running.
     */
    private boolean shouldStop = false;

    @Override
    public void run() {
      while (!this.shouldStop) {
        // wait
        try {
          Thread.sleep(DELAY);
        } catch (InterruptedException ex) {
          return;
        }
        // remove all finished threads which dont have any updates for TIMEOUT milliseconds
        for (ProcessThread th : ProcessManager.this.threadsList.values()) {
          if (System.currentTimeMillis() - th.getLastUpdated() > TIMEOUT) {
            clearIfFinished(th.getThreadID());
          }
        }
      }
    }

    /**
     * Stop this cleanup thread
     */
    public void stop() {
      this.shouldStop = true;
    }
  }

  /**
   * Our cleanup thread
   */
  private CleanUpThread cleanupThread = null;

}
